/*
 * Keeps a local install up to date from a remote folder whose address comes from the first line of
 * base.txt. The constructor loads that base address into a static field, and every later step
 * builds its URLs from it, so it must run first. fetch_versions downloads the remote version file
 * and reads the number after '=' in the local and remote copies; if the remote number is higher,
 * get_upgrade_file_list fills two parallel lists from updates.txt and start_upgrade downloads each
 * entry. All methods share state through static fields, and downloadFile takes its source and
 * target from link and dst, which each caller sets just before calling it.
 */
package urltofile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class URLToFile {
    
    /**
     * link and dst are downloadFile's inputs; each caller overwrites them, so after a call they
     * hold that download's values.
     */
    public static  String link="";
    public static  String dst="";
    public static  String local_file="";
    public static  String version_local="";
    public static  String version_remote="";
    public static  String local_version_file="version.txt";
    public static  String remote_version_file="version_remote.txt";
    public static  String base_url="";
    /**
     * update_url and dst_lst are parallel lists: the URL at index i is saved to the file at index
     * i.
     */
    public static  ArrayList update_url = new ArrayList();
    public static  ArrayList dst_lst = new ArrayList();
    
    public URLToFile() {
        try {
            FileReader fr = new FileReader("base.txt");
            BufferedReader br = new BufferedReader(fr);
            // Only the first line is used; an empty base.txt makes readLine return null, and the
            // resulting NullPointerException is caught below, leaving base_url as "".
            base_url= br.readLine().trim();
            System.out.println("base_url="+base_url);
            fr.close();
            br.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Returns true only when the download and the final rename both succeed; each failure is
     * logged and returns false.
     */
    public static boolean downloadFile(){
        boolean success = false;
        
        URL url = null;
        try {
            url = new URL(link);
            url.openConnection();
        } catch (MalformedURLException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        // download to a temporary "_remote" file first, then move it into place
        String dst_remote=dst+"_remote";

        File dstfile = new File(dst_remote);
        
        try {
            FileUtils.copyURLToFile(url, dstfile);
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            return success;
        }
        File file = new File(dst);
        
        String path = file.getAbsolutePath();

        File absfile = new File(path);
        // The target's parent folder is resolved from the absolute path, so a relative dst such as
        // "lib/a.jar" gives "<working dir>/lib", which is created if absent.
        File parent = new File(absfile.getParent());

        if (!parent.exists()) {
            parent.mkdirs();
        }
        
        // The old file is removed first because File.renameTo can fail when the target already
        // exists on some platforms.
        if(file.exists()){
            file.delete();
        }
        success=dstfile.renameTo(file);
        
        return success;
    }
    
    public static boolean get_upgrade_file_list(){
        String updates_files="/updates.txt";
        boolean success = false;
        link=base_url+updates_files;
        dst="updates.txt";
        // The list itself is fetched to updates.txt in the working directory through the same
        // download path.
        success = downloadFile();
        if(!success){
            success= false;
            return success;
        }
        try {
            FileReader fr = new FileReader(dst);
            BufferedReader br = new BufferedReader(fr);
            String str = null;
            update_url.clear();
            dst_lst.clear();
            // Each non-blank trimmed line is a relative path used for both URL and target, e.g.
            // "lib/app.jar" gives base_url + "/lib/app.jar" saved to "<working dir>/lib/app.jar".
            while((str=br.readLine())!=null){
                str= str.trim();
                if(str.length()==0){
                    continue;
                }
                File abs = new File(str);
                // Entries such as "../x" that resolve outside the working directory are logged and
                // dropped, so neither list gets them.
                if(!isInsideWorkingDir(abs)){
                    Logger.getLogger(URLToFile.class.getName()).log(Level.WARNING, "Skipping update entry outside application folder: {0}", str);
                    continue;
                }
                update_url.add(base_url+"/"+str);
                
                dst_lst.add(abs.getAbsoluteFile());
            }
            fr.close();
            br.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        success= true;
        return success;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps "/app2/x" from matching base "/app", and also rejects the base folder itself; any
     * IOException counts as outside.
     */
    private static boolean isInsideWorkingDir(File f){
        try {
            String base = new File("").getCanonicalPath();
            String path = f.getAbsoluteFile().getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Stops at the first failed download and returns false; files replaced before it stay
     * replaced. An empty list returns true.
     */
    public static boolean start_upgrade(){
        boolean success = true;
        int i=0;
        int size = update_url.size();
        for (i=0;i<size;i++){
            link= update_url.get(i).toString();
            dst= dst_lst.get(i).toString();
            success=downloadFile();
            if(!success){
                break;
            }
        }
        return success;
    }
    
    public static boolean fetch_versions(){
        boolean status = false;
        String version_file = "/version.txt";
        link=base_url+version_file;
        dst=remote_version_file;
        local_file="version.txt";
        status = downloadFile();
        if (status==false){
            return status;
        }
        try {
            FileReader ver = new FileReader(local_version_file);
            BufferedReader br = new BufferedReader(ver);
            String str = null;
            str = br.readLine().trim();
            // The value is the text between the first and second '=', so "version=12" gives "12";
            // a line with no '=' throws ArrayIndexOutOfBoundsException, caught below as a failure.
            String sp = str.split("=")[1];
            version_local=sp;
            ver.close();
            br.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            status = false;
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            status = false;
        }
        // The remote file is read even when the local read failed, but either failure makes the
        // method return false.
        try {
            FileReader ver = new FileReader(remote_version_file);
            BufferedReader br = new BufferedReader(ver);
            String str = null;
            str = br.readLine().trim();
            String sp = str.split("=")[1];
            version_remote=sp;
            ver.close();
            br.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            status = false;
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger(URLToFile.class.getName()).log(Level.SEVERE, null, ex);
            status = false;
        }
        return status;
    }
    
    /**
     * Non-numeric version values make parseInt throw NumberFormatException, which is not caught
     * here and reaches the caller.
     */
    public static boolean check_if_upgradable(){
        boolean status = false;
        if(!fetch_versions()){
            return status;
        }
        int a = Integer.parseInt(version_local);
        int b = Integer.parseInt(version_remote);
        if(b>a){
            status = true;
        }
        return status;
    }
    
    /**
     * Returns true both after a finished upgrade and when the remote version is not higher.
     */
    public static boolean doFullUpgrade(){
        boolean status = fetch_versions();
        if(!status){
            return status;
        }
        int a = Integer.parseInt(version_local);
        int b = Integer.parseInt(version_remote);
        if(b>a){
            status = get_upgrade_file_list();
            if(status){
                status = start_upgrade();
            }
        } else {
            System.out.println("Remote Version:"+b);
            System.out.println("Local Version: "+a);
            System.out.println("Already Latest Version");
        }
        return status;
    }

    public static void main(String[] args) {
        new URLToFile();
        // Exits with status 1 on any failed step; otherwise main returns normally.
        if(!doFullUpgrade()){
            System.exit(1);
        }
    }
}
