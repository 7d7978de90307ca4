/*
 * Static helpers for an Android app that look up resources, manifest metadata and device
 * identifiers, and unpack files from zip archives such as the app's own APK. They also read a
 * single number from a file or asset, list, copy and delete files, load asset XML and images, and
 * open links. Each archive method opens its own ZipFile and closes it before returning.
 * Destination paths taken from zip entry names go through fileInsideFolder, which refuses names
 * that resolve outside the target folder. Most lookups report failure through a fallback value
 * ("", 0, -1, null or false) rather than by throwing.
 */
package com.telvinix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.telvinix.diag.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state apart from the log tag, so every method can be called from anywhere without
 * setup.
 */
final public class Utils {
    
    final static private String TAG = "TelvinixUtils";
    
    /**
     * Returns "" when the name is unknown: getResourceId then gives 0, getString(0) throws
     * Resources.NotFoundException, and that is caught here as a RuntimeException.
     */
    static public String getStringResource(android.content.Context context, String res) {
        String ret_val = "";
        try {
            ret_val = context.getString(getResourceId(context, "string", res));
        } catch(RuntimeException e) {
            Log.e(TAG, "Can't get string resource!", e);
        }
        return ret_val;
    }
    
    /**
     * Gives 0 for an unknown name, because getIdentifier returns 0 when nothing matches.
     */
    static public int getDrawable(android.content.Context context, String res) {
        int ret_val = 0;
        try {
            ret_val = getResourceId(context, "drawable", res);
        } catch(RuntimeException e) {
            Log.e(TAG, "Can't get drawable resource!", e);
        }
        return ret_val;
    }
    
    /**
     * Looks the name up in the app's own package, so type "string" and name "title" resolve
     * R.string.title; the result is 0 when there is no match.
     */
    static public int getResourceId(android.content.Context context, String type, String name) {
        int ret_val = 0;
        try {
            ret_val = context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch(RuntimeException e) {
            Log.e(TAG, "Can't get resource!", e);
        }
        return ret_val;
    }
    
    /**
     * Extracts every entry whose name starts with path_in_zip, or every entry when path_in_zip is
     * empty, into path with that prefix removed; the archive is deleted afterwards only if
     * deleteZip is set.
     */
    static public void unpackZip(String zipname, String path_in_zip, String path, boolean deleteZip) throws IOException {
        ZipFile zipfile = new ZipFile(zipname);
        List<ZipEntry> zfiles = new ArrayList<ZipEntry>();
        for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            // With path_in_zip "assets/", the entry "assets/data/a.txt" passes and "lib/x.so" is
            // skipped.
            if (entry.getName().startsWith(path_in_zip) || path_in_zip.length() <= 0) {
                // Directory entries are created in this first pass, before any file is written in
                // the second pass; the entry equal to the prefix itself maps to "" and so names
                // the target folder.
                if (entry.isDirectory()) {
                    // Assume directories are stored parents first then children.
                    fileInsideFolder(path, entry.getName().substring(path_in_zip.length())).mkdir();
                    continue;
                }
                zfiles.add(entry);
            }
        }
        for (ZipEntry entry : zfiles) {
            // Strips the prefix: "assets/data/a.txt" becomes "data/a.txt".
            String destination_path = entry.getName().substring(path_in_zip.length(), entry.getName().length());
            File destination_file = fileInsideFolder(path, destination_path);
            // Create the parent folders of the file one level at a time.
            int file_pos = 0;
            // For "data/sub/a.txt" the loop finds the slashes at 4 and 8 and creates path/data and
            // then path/data/sub; the search starts at file_pos + 1, so a slash at index 0 never
            // counts.
            while (destination_path.indexOf('/', file_pos + 1) > 0) {
                file_pos = destination_path.indexOf('/', file_pos + 1);
                (new File(path + "/" + destination_path.substring(0, file_pos))).mkdir();
            }
            InputStream is = zipfile.getInputStream(entry);
            OutputStream os = new FileOutputStream(destination_file);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the entry, and the loop copies 1024 bytes at a time
            // until then.
            while ((len = is.read(buf)) >= 0)
                os.write(buf, 0, len);
            is.close();
            os.close();
        }
        zipfile.close();
        if (deleteZip) {
            new File(zipname).delete();
        }
    }
    
    /**
     * Resolves both paths canonically, so ".." segments and symlinks are followed, and throws when
     * the entry would land outside folder; for example "../x" is rejected. The folder itself is
     * accepted.
     */
    static private File fileInsideFolder(String folder, String name) throws IOException {
        String folderPath = new File(folder + "/").getCanonicalPath();
        File file = new File(folder + "/" + name);
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "/data/out2" does not pass as lying
        // inside "/data/out".
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        if (!filePath.equals(folderPath) && !filePath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target folder: " + name);
        }
        return file;
    }
    
    @SuppressWarnings("unchecked")
    static public List<String> getFiles(String zipname) throws IOException {
        String path_in_zip = "assets/";
        ZipFile zipfile = new ZipFile(zipname);
        Enumeration entries = zipfile.entries();
        List<ZipEntry> zfiles = new ArrayList<ZipEntry>();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (!entry.isDirectory()) {
                zfiles.add(entry);
            }
        }
        
        List<String> res = new ArrayList<String>();
        for (ZipEntry entry : zfiles) {
            if (entry.getName().startsWith(path_in_zip))
                res.add(entry.getName().substring(path_in_zip.length(), entry.getName().length()));
        }
        zipfile.close();
        return res;
    }
    
    /**
     * Writes each entry whose full name matches filename, ignoring case, into path under its own
     * entry name. If nothing matches, nothing is written and no error is raised.
     */
    static public void unpackSingleFile(String zipname, String path, String filename) throws IOException {
        ZipFile zipfile = new ZipFile(zipname);
        Enumeration<? extends ZipEntry> entries = zipfile.entries();
        
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().equalsIgnoreCase(filename)) {
                InputStream is = zipfile.getInputStream(entry);
                OutputStream os = new FileOutputStream(fileInsideFolder(path, entry.getName()));
                byte[] buffer = new byte[4096];
                int len;
                while (true) {
                    len = is.read(buffer);
                    if (len < 0)
                        break;

                    os.write(buffer, 0, len);
                }

                is.close();
                os.close();
            }
        }

        zipfile.close();
    }
    
    /**
     * Copies one asset out of the running app's APK into destinationFolder under the same relative
     * name; an IOException is thrown when the APK has no such asset.
     */
    static public void unpackAssetsFile(String filePath, Activity activity, File destinationFolder) throws IOException {
        ZipFile zipfile = new ZipFile(activity.getPackageResourcePath());
        ZipEntry entry = zipfile.getEntry("assets/" + filePath);
        if (entry != null) {
            InputStream is = zipfile.getInputStream(entry);
            try{
                FileOutputStream os = new FileOutputStream(new File(destinationFolder, filePath));
                try{
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1){
                            os.write(buffer, 0, len);
                    }
                } finally{
                    os.close();
                }
            } finally{
               is.close();
               zipfile.close();
            }
        } else{
            zipfile.close();
            throw new IOException("apk not contains file '" + filePath + "'");
        }
    }

    /**
     * True only when the file exists and its first token reads as a long equal to value; a file
     * holding "42" matches 42, while an empty or non-numeric file gives false.
     */
    static public boolean checkFileValue(File file, long value) {
        boolean result = false;
        if (file.exists()) {
            try {
                FileInputStream istream = new FileInputStream(file);
                try {
                    Scanner scanner = new Scanner(istream);
                    if (scanner.hasNextLong() && (value == scanner.nextLong())) {
                        result = true;
                    }
                    scanner.close();
                } finally {
                    istream.close();
                }
            } catch(IOException e) {
            }
        }
        return result;
    }
    
    /**
     * Returns the first token of the file as a long, or -1 when the file is missing, unreadable or
     * does not start with a number; a file that actually holds -1 therefore looks the same as a
     * missing one.
     */
    static public long getFileValue(File file) {
        long val = -1;
        if (file.exists()) {
            try {
                FileInputStream istream = new FileInputStream(file);
                try {
                    Scanner scanner = new Scanner(istream);
                    if (scanner.hasNextLong())
                    {
                        val = scanner.nextLong();
                    }
                    scanner.close();
                } finally {
                    istream.close();
                }
            } catch(IOException e) {
            }
        }
        return val;
    }
    
    /**
     * Reads the leading number of an asset straight from the APK, with the same -1 fallback as
     * getFileValue.
     */
    static public long getAssetsFileValue(String filePath, Activity activity) {
        long val = -1;
        try{
            ZipFile zipfile = new ZipFile(activity.getPackageResourcePath());
            try{
                ZipEntry entry = zipfile.getEntry("assets/" + filePath);
                if (entry != null) {
                    Scanner scanner = new Scanner(zipfile.getInputStream(entry));
                    if (scanner.hasNextLong()){
                        val = scanner.nextLong();
                    }
                    scanner.close();
                }
            }finally{
                zipfile.close();
            }
        } catch(IOException e) {
        }
        return val;
    }
    
    /**
     * Deletes only the direct children of rootFolder, keeping those whose absolute path equals one
     * in exceptFiles. A subfolder that still holds files stays, since File.delete does not remove
     * non-empty folders.
     */
    static public void removeAllFiles(File rootFolder, File[] exceptFiles) {
        File[] files = rootFolder.listFiles();
        // listFiles gives null for a folder that is missing or cannot be read.
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            boolean isExcepted = false;
            for (int j = 0; j < exceptFiles.length; j++) {
                if (exceptFiles[j].getAbsolutePath().equals(files[i].getAbsolutePath())) {
                    isExcepted = true;
                }
            }
            if (!isExcepted) {
                files[i].delete();
            }
        }
    }
    
    /**
     * Returns absolute paths in pre-order, so each folder comes before its contents; the list is
     * empty when dir is not an existing directory.
     */
    static public List<String> getFilesInDirectory(String dir, boolean recursively) {
        List<String> files = new ArrayList<String>();
        File root = new File(dir);
        if (root.exists() && root.isDirectory()) {
            File[] children = root.listFiles();
            if (children == null) {
                return files;
            }
            for (File child : children) {
                files.add(child.getAbsolutePath());
                if (child.isDirectory() && recursively) {
                    files.addAll(getFilesInDirectory(child.getAbsolutePath(), true));
                }
            }
        }
        return files;
    }
    
    /**
     * Parses an XML file from the app's assets with namespace support turned on; any failure,
     * including a missing asset or malformed XML, is printed and gives null.
     */
    static public Document getAssetXmlFile(String fileName, Context context) {
        try {
            DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            
            DocumentBuilder builder = factory.newDocumentBuilder();
            AssetManager manager = context.getAssets();
            InputStream is = manager.open(fileName);
            try {
                return builder.parse(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Maps the name attribute to the value attribute of each "parameter" element.
     * getElementsByTagName searches all descendants, not only direct children; a repeated name
     * keeps the last value, and a missing attribute gives "". The node must be an Element.
     */
    static public Map<String, String> parametersFromXmlNode(Node node) {
        Map<String, String> params = new HashMap<String, String>();
        Element element = (Element) node;
        NodeList list = element.getElementsByTagName("parameter");
        for (int i = 0; i < list.getLength(); i++) {
            Element child = (Element) list.item(i);
            params.put(child.getAttribute("name"), child.getAttribute("value"));
        }
        return params;
    }
    
    /**
     * Turns a null from the settings provider into "" so callers can concatenate the result
     * without checks.
     */
    public static String getAndroidId(Context context) {
        String ret = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return ret != null ? ret : "";
    }
    
    static public String getSerial() {
        String serial = Build.SERIAL;
        return serial != null ? serial : "";
    }
    
    /**
     * Uses the default locale, as the suppressed lint warning shows, so results can differ by
     * device language.
     */
    @SuppressLint("DefaultLocale")
    static public String toUpper(String string) {
        return string.toUpperCase();
    }
    
    @SuppressLint("DefaultLocale")
    static public String toLower(String string) {
        return string.toLowerCase();
    }
    
    /**
     * Returns null when the key is absent: the log line is reached only when the package lookup
     * fails or the manifest has no metadata at all, while a missing key in existing metadata just
     * gives Bundle.getString's null.
     */
    static public String getManifestStringValue(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {}
        Log.w(TAG, "key " + key + " not found in the AndroidManifest.xml");
        return null;
    }
    
    /**
     * Bundle.getInt gives 0 for a missing key, so an absent value and a stored 0 cannot be told
     * apart.
     */
    static public int getManifestIntegerValue(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getInt(key);
            }
        } catch (PackageManager.NameNotFoundException e) {}
        Log.w(TAG, "key " + key + " not found in the AndroidManifest.xml");
        return 0;
    }
    
    static public long getManifestLongValue(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getLong(key);
            }
        } catch (PackageManager.NameNotFoundException e) {}
        Log.w(TAG, "key " + key + " not found in the AndroidManifest.xml");
        return 0;
    }
    
    /**
     * Does nothing when the source is missing or is a folder; otherwise the destination is created
     * if needed, truncated by FileOutputStream, and filled from position 0 with inChannel.size()
     * bytes.
     */
    static public void copyFile(String from, String to) throws IOException {
        
        File src = new File(from);
        File dst = new File(to);
        if (!src.exists() || src.isDirectory())
            return;
        if (!dst.exists())
            dst.createNewFile();
        
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
    
    /**
     * Masks out the size class of the screen and reports true for any class other than small,
     * normal or large, which covers xlarge and an undefined size.
     */
    static public boolean isHdDevice(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE
                && screenSize != Configuration.SCREENLAYOUT_SIZE_NORMAL
                && screenSize != Configuration.SCREENLAYOUT_SIZE_SMALL;
    }
    
    /**
     * Gives 0 when the path does not exist; otherwise the bytes this app can still write there.
     */
    static public long getFreeSpace(String path) {
        long ret = 0;
        File sdcard = new File(path);
        if (sdcard.exists()) {
            ret = sdcard.getUsableSpace();
        }
        return ret;
    }
    
    /**
     * On API 8 and later it uses the platform's external files folder and falls back to internal
     * storage when external storage is unavailable. Earlier builds form the same
     * Android/data/<package>/files path by hand and create it.
     */
    static public File getExternalFilesDir(Context context) {
        File extDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            extDir = context.getExternalFilesDir(null);
            if (extDir == null) {
                extDir = context.getFilesDir();
            }
        } else {
            String package_name = context.getPackageName();
            File external_storage = Environment.getExternalStorageDirectory();
            extDir = new File(external_storage.getAbsolutePath() + "/Android/data/" + package_name
                    + "/files");
            if (!extDir.exists()) {
                extDir.mkdirs();
            }
        }
        return extDir;
    }
    
    /**
     * Posts to the UI thread, so it can be called from any thread; the link is opened by whatever
     * app handles ACTION_VIEW for that URI.
     */
    static public void showLink(final Activity activity, final String link) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                activity.startActivity(intent);
            }
        });
    }
    
    /**
     * Returns null when the image cannot be opened or decoded, and closes the stream itself.
     */
    public static Bitmap getImageBitmap(String filename,android.content.Context context){
        Bitmap bitmap = null;
        try {
            InputStream inputStream = getImageInputStream(filename, context);
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    /**
     * Decodes the image and re-encodes it as PNG bytes; PNG is lossless, so the quality of 100 has
     * no effect.
     */
    public static byte[] getImageData(String filename,android.content.Context context){
        ByteArrayOutputStream bao = null;
        try {
            InputStream in = getImageInputStream(filename, context);
            if(in==null){
                return null;
            }
            Bitmap bi = BitmapFactory.decodeStream(in);
            in.close();
            // decodeStream gives null for a file that is not an image.
            if (bi == null) {
                return null;
            }
            bao = new ByteArrayOutputStream();
            bi.compress(Bitmap.CompressFormat.PNG, 100, bao);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bao.toByteArray();
    }
    
    /**
     * Looks in the app's assets first and then treats filename as a file system path; null means
     * both failed. The caller owns and must close the returned stream.
     */
    public static InputStream getImageInputStream(String filename,android.content.Context context){
        InputStream in = null;
        try {
            in = context.getAssets().open(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (in == null) {
            try {
                in = new FileInputStream(filename);
            } catch (IOException e) {
                e.printStackTrace();
                in = null;
            }
        }
        return in;
    }
}
