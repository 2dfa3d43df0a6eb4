/*
 * Reads key-value settings from coala.config in the directory given as the first argument, then
 * uses the COALA classes to build a send XML from that directory's ini data, optionally sign it,
 * transfer it directly or through a proxy, and pull the result code and text out of the server's
 * answer. The static fields carry the parsed settings from GetMyValues into main, and the static
 * log string collects progress from both. GetMyValues must run after log is reset and before main
 * reads any setting. Output files (antwort.xml, Elfo_UStVa_Komp.xml, log.txt, inhalt.xml) are
 * written into the same directory.
 */
import de.elster.client.ElsterCOALA;
import de.elster.client.ElsterCOALASig;
import de.elster.client.PreparedSigDevice;
import de.elster.client.signature.PreparedSigDeviceFactory;
import de.elster.client.util.ElsterException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

public class MonKeyElster2007 {

    /**
     * Proxy settings from the TRANSFER section; each is reset to "" per parse, so an absent key
     * stays empty rather than null.
     */
    public static String proxy_IP;
    public static String proxy_Port;
    public static String proxy_PW;
    public static String proxy_Name;

    /**
     * certFile and signTyp come from the SIG section; an empty signTyp skips token initialisation
     * in main.
     */
    public static String certFile;
    public static String signTyp;

    /**
     * Progress text written to log.txt at the end; main must set it to "" before GetMyValues
     * appends, or it would start with "null".
     */
    public static String log;

    /**
     * dir is joined directly with "coala.config", so it must already end with a path separator. A
     * missing file is caught silently and leaves every setting empty.
     */
    private static void GetMyValues(String dir) {
        int i = 0;
        Vector vec = new Vector();
        String h = "";
        String s = "";

        String bereich = "";

        signTyp = "";
        certFile = "";
        proxy_IP = "";
        proxy_Port = "";
        proxy_Name = "";
        proxy_PW = "";

        log = log + "Start der Methode GetMyValues\n";

        try{
        /* liest die coala.config aus dem angegebenen Verzeichnis */
          BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dir + "coala.config")));
            while ((s = in.readLine()) != null) {
                vec.add(s);
            }
            in.close();
            System.out.println("----------------------------------------------------");
            // Lines are read fully into vec first, then parsed; the current section name carries
            // over from line to line.
            for(i = 0; i < vec.size(); i++){
                s = vec.get(i).toString();
                if(s.length() != 0){
                    if(s.charAt(0) == '['){           /* Bereich? */
                        // Strips the first and last character and uppercases, so "[Sig]" gives
                        // "SIG"; section names are thus case-insensitive.
                        bereich = s.substring(1,s.length()-1).toUpperCase();
                    }else if(s.indexOf("=") != -1){   /* dann bin ich wohl bei einer Variable = Wert */
                        // A line without '=' (such as a comment) is skipped.
                        int pos = s.indexOf("=");
                        // Only the key is uppercased; the value is everything after the first '=',
                        // untrimmed. "ProxyPort=8080" under [TRANSFER] gives h "PROXYPORT" and
                        // proxy_Port "8080".
                        h = s.substring(0,pos).toUpperCase();
                        if(bereich.equals("SIG") & h.equals("READERTYPE")){
                            signTyp = s.substring(pos+1);
                        }

                        if(bereich.equals("SIG") & h.equals("CERTPATH")){
                            certFile = s.substring(pos+1);
                        }

                        if(bereich.equals("TRANSFER") & h.equals("PROXYIP") ) {
                            proxy_IP = s.substring(pos+1);
                            log = log + "proxy_IP: " + s.substring(pos+1) + "\n";
                        }
                        if(bereich.equals("TRANSFER") & h.equals("PROXYPORT")){
                            proxy_Port = s.substring(pos+1);
                            log = log + "proxy_Port: " + s.substring(pos+1) + "\n";
                        }

                        if(bereich.equals("TRANSFER") & h.equals("PROXYNAME")){
                            proxy_Name = s.substring(pos+1);
                            log = log + "proxy_Name: " + s.substring(pos+1) + "\n";
                        }

                        if(bereich.equals("TRANSFER") & h.equals("PROXYPW")){
                            proxy_PW = s.substring(pos+1);
                            // The password value itself is never written to the log.
                            log = log + "proxy_PW: " + "****" + "\n";
                        }
                    }
                }
            }
            }catch(FileNotFoundException ex){

            }catch(Exception ex){
                System.out.println( ex);
            }
  }

    public static void main(String[] args) {
        Date d  = new Date();
        String inhalt = "";
        log = "";
        String s = "";               /* Maske fuer das Passwort im Log */
        PreparedSigDevice sigDevice = null;     /* Device fuer die Signatur */
        ElsterCOALASig ecs = null;
        ElsterCOALA ec = null;
        FileWriter f2 = null;                   /* Datei mit der Antwort des Servers */
        // args[0] is both the config directory and the COALA home directory, and prefixes every
        // output file.
        GetMyValues(args[0]);


        try{
            log = log + d.toString() + "\n";
            log = log + "Homeverzeichnis fuer Erklaerung: " + args[0] + "\n\n";
            log = log + "ReaderType: " + signTyp + "\n";
            log = log + "certFile: " + certFile + "\n";
            log = log + "proxyIP: " + proxy_IP + "\n";
            log = log + "proxyPort: " + proxy_Port + "\n";
            log = log + "proxyName: " + proxy_Name + "\n";
            // An empty password is logged as empty, any other as four stars regardless of length.
            log = log + "proxyPW: " + (proxy_PW.equals("") ? "" : "****") + "\n";
            log = log + "\n";

            /* Initialisieren der ELSTER - Klassen */
            ec = new ElsterCOALA();
            ec.setDebug( true );

            /* Erzeugen der Datei mit der Antwort des Servers */
            f2 = new FileWriter(args[0] + "antwort.xml");
            ecs = new ElsterCOALASig( ec );

            /* Device fuer die Signatur generieren */
            sigDevice = PreparedSigDeviceFactory.createPreparedSigDevice();

            /* Inializieren des Devices */
            if(!(signTyp.equals(""))){
                log = log + "Start Signierung: ";
                sigDevice.initToken(0,certFile);
                ecs.prepareElsterXMLSig( sigDevice );
                log = log + " OK! \n\n";
            }

            /* Ueberpruefen der Version von COALA .... */
            log = log + "COALA-Version: " + ec.getM_COALAVERSION() + " OK! \n\n";

            /* Ueberpruefen der Version von COALASig .... */
            log = log + "COALASig-Version: " + ecs.getM_COALASigVersion() + " OK! \n\n";

            /*  setzt das Homeverzeichnis  ....*/
                        log = log + "Start setHomeDir: ";
            ec.setHomeDir(args[0]);
            log = log + " OK! \n\n";

            /* setzt das Timeout fuer den Verbindungsaufbau */
            ec.setConnectTimeout("19000");

            /* Importieren der Ini-Daten */
            log = log + "Start importIni: ";
            inhalt = ec.importIni();
            // Newlines and tabs are removed from the imported data before it is logged and handed
            // to makeSendXML.
            inhalt  = inhalt.replaceAll("\n","");
            inhalt  = inhalt.replaceAll("\t","");
                        log = log + "Inhalt nach importini:\n" + inhalt + "\n\n\n\n";
            log = log + " OK! \n\n";

            log = log + "Start makeSendXML: ";
            inhalt = ec.makeSendXML(inhalt);
            log = log + "Inhalt nach makeSendXML:\n" + inhalt + "\n\n\n\n";
            log = log + " OK! \n\n";

            // The unsigned send XML is saved before any signing, so this file never holds the
            // signed version.
            FileWriter fKomp = new FileWriter(args[0] + "Elfo_UStVa_Komp.xml");
            fKomp.write(inhalt);
            fKomp.close();
            /* Soll signiert werden ? */
            if(signTyp.equals("ELSTERSOFTTOKEN") ||signTyp.equals("EXTERNHARDTOKEN") || signTyp.equals("EXTERNMOBILTOKEN")){
                log = log + "Start makeElsterXmlAuth: ";
                // Only this path uses args[1], so a second argument is needed only when signing.
                inhalt = ecs.makeElsterXmlAuth(inhalt,args[1],sigDevice);
                log = log + "Inhalt nach makeElsterXmlAuth:\n" + inhalt + "\n\n\n\n";
                log = log + " OK! \n\n";
            }

            log = log + "Start transferSendXML: ";
            String antwort;

            /* Was wurde eingegeben ? Server ODER Server + Proxy ODER Proxy + Password */
            if(proxy_IP.equals("")){
                antwort = ec.transferSendXML(inhalt);
                log = log + "Antwort nach transferSendXML:\n" + antwort + "\n\n\n\n";
                log = log + " OK1! \n\n";
            }else if(!(proxy_IP.equals("")) && !(proxy_Port.equals("")) && proxy_Name.equals("") && proxy_PW.equals("")) {
                antwort = ec.transferSendXML(inhalt,proxy_IP,proxy_Port);
                log = log + " OK2! \n\n";
                log = log + "IP des Proxy : " + proxy_IP + "\n";
                log = log + "Port des Proxy: " + proxy_Port + "\n\n";
            }else{
                antwort = ec.transferSendXML(inhalt,proxy_IP,proxy_Port,proxy_Name,proxy_PW);
                log = log + " OK3! \n\n";
                log = log + "IP des Proxy : " + proxy_IP + "\n";
                log = log + "Port des Proxy: " + proxy_Port + "\n";
                log = log + "Username: " + proxy_Name + "\n";
                // The mask has one star per password character, so a six-character password logs
                // as "******"; s starts empty.
                int anz = proxy_PW.length();
                for(int i =0 ;i < anz;i++ ){
                    s = s + "*";
                }
                log = log + "Password: " + s + "\n\n";
            }

            log = log + "Start readTransferXML: ";
            antwort = ec.readTransferXML(antwort);
            log = log + "Antwort nach readTransferXML:\n" + antwort + "\n\n\n\n";
            log = log + " OK! \n\n";
            // The full answer is saved before the parsing below narrows it.
            f2.write(antwort);
            f2.close();

            /* Auswerten der Antwort: Text und Code aus dem Rueckgabe-Block */

            if(antwort.indexOf("<NutzdatenHeader",0) != -1){
                antwort = antwort.substring(antwort.indexOf("<NutzdatenHeader",0)+"<NutzdatenHeader".length(), antwort.indexOf("</NutzdatenHeader>",0));
            }
            antwort = antwort.substring(antwort.indexOf("<RC>",0) + "<RC>".length(), antwort.indexOf("</RC>",0));
            antwort = antwort.substring(antwort.indexOf("<Rueckgabe>",0) + "<Rueckgabe>".length(), antwort.indexOf("</Rueckgabe>",0));
            inhalt = antwort.substring(antwort.indexOf("<Text>",0)+"<Text>".length(), antwort.indexOf("</Text>",0));
            antwort = antwort.substring(antwort.indexOf("<Code>",0)+"<Code>".length(), antwort.indexOf("</Code>",0));

            // The header is prepended and the extracted code appended, so log.txt ends with the
            // result code.
            log = "\nANTWORT:\n" + log + antwort + "\n\n";

            f2 = new FileWriter(args[0] + "log.txt");
            f2.write(log);
            f2.close();

       }catch(IOException e){
            // On failure inhalt holds the error message, so inhalt.xml records it in the finally
            // block.
            inhalt = e.getMessage();
            log = log + "\n" + e.getMessage() + "\n";
       }catch(ElsterException e1){
           inhalt = e1.getMessage();
           log = log + "\n" + e1.getMessage() + "\n";
       }finally{
           /* "Schliessen" des Devices */
           if(sigDevice != null) sigDevice.freeTokenResources();
           try{
               // f2 may already be closed here; closing a closed FileWriter again has no effect.
               if(f2 != null) f2.close();
               // log.txt and inhalt.xml are always rewritten here, replacing the log.txt written
               // above with the same log content.
               FileWriter f = new FileWriter(args[0] + "log.txt");
               f.write(log);
               f.close();
                FileWriter fi = new FileWriter(args[0] + "inhalt.xml");
                fi.write(inhalt);
                fi.close();
           }catch(IOException ex){
               log = log + "\n" + ex.getMessage() + "\n";
    // After an I/O error the message is added to the log and both files are written once more; a
    // second failure only goes to the console.
    try{
               FileWriter f = new FileWriter(args[0] + "log.txt");
               f.write(log);
               f.close();
                FileWriter fi = new FileWriter(args[0] + "inhalt.xml");
                fi.write(inhalt);
                fi.close();
           }catch(IOException ex2){
               System.out.println(ex2.getMessage());
           }
           }
       }
   }
}
