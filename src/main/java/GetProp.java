/**
 * Prints the system property named by the first command-line argument.
 */
public class GetProp 
{
    public static void main(String[] pArgs)
    {
        // Prints "null" if the property is unset; no argument throws
        // ArrayIndexOutOfBoundsException.
        System.out.println(System.getProperty(pArgs[0]));
    }
}
