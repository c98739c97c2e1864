/*
 * Keeps update bundles and a few JSON state files in an embed directory under the canonical
 * documents folder. Bundle folders are named by a 40-digit lowercase hex id, with a .staging
 * suffix while writeFile fills them; verifyFiles checks their sizes and SHA-256 digests, and
 * promote renames the staging folder to the plain id. Each lookup rebuilds its path from root()
 * and refuses it when the canonical form differs from the absolute form, which rejects paths that
 * resolve through a link. Public methods are synchronized, so calls on one instance run one at a
 * time.
 */
package net.solberel.embed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class EmbedUpdateFiles {
    public static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    private static final int MAX_STATE_BYTES = 512 * 1024;
    private final File documents;

    public EmbedUpdateFiles(File documents) throws IOException {
        this.documents = documents.getCanonicalFile();
    }

    /**
     * Called by every operation, so the embed directory is created lazily and rechecked each time
     * rather than cached.
     */
    private File root() throws IOException {
        File root = new File(documents, "embed");
        require(documents.isDirectory() && root.getCanonicalFile().equals(root.getAbsoluteFile()));
        if (!root.exists()) require(root.mkdir());
        require(root.isDirectory());
        return root;
    }

    private static void require(boolean condition) throws IOException {
        if (!condition) throw new IOException("Invalid embed update storage");
    }

    private static void folderName(String name) throws IOException {
        require(name != null && name.matches("[a-f0-9]{40}(?:\\.staging)?"));
    }

    static void assetPath(String path) throws IOException {
        require(path != null && path.length() <= 1024 && path.matches("[A-Za-z0-9_@.+/-]+"));
        // The limit -1 keeps empty trailing segments, so a/, /a and a//b all fail the per-segment
        // check; the character class alone would still admit . and .. as segments.
        String[] segments = path.split("/", -1);
        require(segments.length <= 32);
        for (String segment : segments)
            require(!segment.isEmpty() && !segment.equals(".") && !segment.equals(".."));
    }

    private File folder(String bundleId,boolean create)throws IOException{
        folderName(bundleId);
        File value=new File(root(),bundleId);
        require(value.getCanonicalFile().equals(value.getAbsoluteFile()));
        if(!value.exists()&&create)require(value.mkdir());
        require(value.isDirectory());
        return value;
    }

    private static File child(File folder,String path,boolean create)throws IOException{
        assetPath(path);
        File value=new File(folder,path);
        // Because documents is canonical, the two forms differ when a component below it resolves
        // through a link.
        require(value.getCanonicalFile().equals(value.getAbsoluteFile()));
        File parent=value.getParentFile();
        if(create&&!parent.exists())require(parent.mkdirs());
        require(parent.isDirectory()&&(!value.exists()||value.isFile()));
        return value;
    }

    private static byte[] read(File file,int maxBytes)throws IOException{
        // The length is checked before opening and the running count again while reading, so a
        // file that grows after the check still fails; a maxBytes of 0 admits only an empty file.
        require(maxBytes>=0&&maxBytes<=MAX_FILE_BYTES&&file.isFile()&&file.length()<=maxBytes);
        try(
            FileInputStream in=new FileInputStream(file);
            ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(maxBytes,8192))
        ){
            byte[]buffer=new byte[8192];
            for(int count;(count=in.read(buffer))!=-1;){
                require(out.size()+count<=maxBytes);
                out.write(buffer,0,count);
            }
            return out.toByteArray();
        }
    }

    /**
     * REPORT makes invalid UTF-8 throw a CharacterCodingException, which is an IOException,
     * instead of inserting replacement characters.
     */
    private static String utf8(byte[]bytes)throws IOException{
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString();
    }

    private File state(String name)throws IOException{
        require(name!=null&&name.matches("(?:active|staged|bad|health|checks)\\.json"));
        return child(root(),name,false);
    }

    public synchronized String readState(String name)throws IOException{
        File file=state(name);
        return file.exists()?utf8(read(file,MAX_STATE_BYTES)):null;
    }

    // Writes through a hidden temporary file and renames it into place; a null value deletes the state.
    public synchronized void writeState(String name,String value)throws IOException{
        File file=state(name),directory=root();
        // The temporary name, for example .active.json.tmp, passes assetPath because a leading dot
        // is allowed in a segment that is not . or ..
        File temporary=child(directory,'.'+name+".tmp",false);
        if(value==null){
            if(file.exists())require(file.delete());
            if(temporary.exists())require(temporary.delete());
            return;
        }
        byte[]bytes=value.getBytes(StandardCharsets.UTF_8);
        require(bytes.length<=MAX_STATE_BYTES);
        try{
            try(FileOutputStream out=new FileOutputStream(temporary)){
                out.write(bytes);
                // Syncing before the rename puts the bytes on disk before the real name points at
                // them; after a successful rename the temporary is gone, so finally only removes
                // one left by a failure.
                out.getFD().sync();
            }
            require(temporary.renameTo(file));
        }finally{
            if(temporary.isFile())temporary.delete();
        }
    }

    // Lists directories and any entry that is a link, so callers can see and remove them.
    public synchronized List<String> listBundles()throws IOException{
        File[]children=root().listFiles();
        require(children!=null);
        List<String>out=new ArrayList<>();
        for(File child:children)if(child.isDirectory()||!child.getCanonicalFile().equals(child.getAbsoluteFile()))out.add(child.getName());
        Collections.sort(out);
        return out;
    }

    public synchronized List<String> listFiles(String bundleId)throws IOException{
        ArrayList<String>out=new ArrayList<>();
        enumerate(folder(bundleId,false),"",out);
        Collections.sort(out);
        return out;
    }

    private static void enumerate(File folder,String prefix,List<String>out)throws IOException{
        File[]children=folder.listFiles();
        require(children!=null);
        for(File child:children){
            // Each entry must meet the same path rules as writes, and the size check lets at most
            // 10 004 files be listed before the call fails.
            require(child.getCanonicalFile().equals(child.getAbsoluteFile()));
            String path=prefix+child.getName();
            assetPath(path);
            if(child.isDirectory())enumerate(child,path+'/',out);
            else{
                require(child.isFile()&&out.size()<10_004);
                out.add(path);
            }
        }
    }

    public synchronized byte[] readFile(String bundleId,String path,int maxBytes)throws IOException{
        return read(child(folder(bundleId,false),path,false),maxBytes);
    }

    public synchronized void verifyFiles(String bundleId,List<String> paths,List<String> digests,List<Integer> sizes)throws IOException{
        // Paths must be non-empty, at most 10 000 and distinct, with one digest and one size at
        // the same index as each path.
        require(paths!=null&&digests!=null&&sizes!=null&&!paths.isEmpty()&&paths.size()<=10000&&paths.size()==digests.size()&&paths.size()==sizes.size()&&new HashSet<>(paths).size()==paths.size());
        File folder=folder(bundleId,false);
        MessageDigest digest;
        try{digest=MessageDigest.getInstance("SHA-256");}catch(NoSuchAlgorithmException e){throw new IOException("Update integrity unavailable",e);}
        long total=0;
        for(int index=0;index<paths.size();index++){
            Integer size=sizes.get(index);
            String expected=digests.get(index);
            require(size!=null&&size>=0&&size<=MAX_FILE_BYTES&&expected!=null&&expected.matches("[a-f0-9]{64}"));
            total+=size;
            // Declared sizes are summed in a long and capped at 512 MiB before each read, so the
            // loop stops before reading the file that would cross the cap.
            require(total<=1024*1024*512);
            // Using the declared size as the read limit rejects a larger file, and the length
            // comparison below rejects a smaller one; digest() resets the MessageDigest, so one
            // instance serves every file.
            byte[]bytes=read(child(folder,paths.get(index),false),size);
            StringBuilder actual=new StringBuilder(64);
            for(byte value:digest.digest(bytes)){
                actual.append(Character.forDigit((value&0xff)>>>4,16));
                actual.append(Character.forDigit(value&0xf,16));
            }
            require(bytes.length==size&&actual.toString().equals(expected));
        }
    }

    public synchronized String readText(String bundleId,String path,int maxBytes)throws IOException{
        return utf8(readFile(bundleId,path,maxBytes));
    }

    public synchronized void writeFile(String bundleId,String path,byte[]bytes)throws IOException{
        folderName(bundleId);
        // Only staging folders take writes; the folder and missing parent directories are created,
        // and an existing file at the path is truncated and overwritten.
        require(bundleId.endsWith(".staging")&&bytes.length<=MAX_FILE_BYTES);
        File value=child(folder(bundleId,true),path,true);
        try(FileOutputStream out=new FileOutputStream(value)){
            out.write(bytes);
            out.getFD().sync();
        }
    }

    public synchronized void promote(String bundleId)throws IOException{
        require(bundleId!=null&&bundleId.matches("[a-f0-9]{40}"));
        File staging=folder(bundleId+".staging",false);
        File active=new File(root(),bundleId);
        // For id h, the folder h.staging becomes h; the rename is refused when h already exists or
        // resolves through a link.
        require(active.getCanonicalFile().equals(active.getAbsoluteFile())&&!active.exists());
        require(staging.renameTo(active));
    }

    public synchronized void remove(String bundleId)throws IOException{
        folderName(bundleId);
        removeTree(new File(root(),bundleId));
    }

    // Links are deleted themselves and never followed.
    private static void removeTree(File value)throws IOException{
        if(!value.getCanonicalFile().equals(value.getAbsoluteFile())){
            require(value.delete());
            return;
        }
        // An absent path returns without error, so removing a bundle that does not exist succeeds;
        // directories are emptied depth-first before their own delete.
        if(!value.exists())return;
        if(value.isDirectory()){
            File[]children=value.listFiles();
            require(children!=null);
            for(File child:children)removeTree(child);
        }
        require(value.delete());
    }

    public synchronized File bundleRoot(String bundleId)throws IOException{
        // Only plain ids pass, so a staging folder is never returned.
        require(bundleId!=null&&bundleId.matches("[a-f0-9]{40}"));
        return folder(bundleId,false);
    }

    public synchronized File rootFromURI(String value)throws Exception{
        URI uri=new URI(value);
        require("file".equals(uri.getScheme())&&uri.getRawAuthority()==null&&uri.getRawQuery()==null&&uri.getRawFragment()==null);
        File file=new File(uri).getAbsoluteFile();
        // The file must sit directly in the embed root, be canonical and equal bundleRoot of its
        // own name, which also checks that name is a 40-digit hex id.
        require(file.getParentFile().equals(root())&&file.getCanonicalFile().equals(file)&&file.equals(bundleRoot(file.getName())));
        return file;
    }
}
