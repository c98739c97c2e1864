/*
 * Downloads one file of a staged update bundle over HTTP and stores it through EmbedUpdateFiles.
 * download runs validate, which checks the ids and accepts only the exact feed URL for that bundle
 * and path (or, when enabled, a matching loopback URL), then fetch, which reads at most the
 * declared size, then compares length and SHA-256 before passing the bytes to writeFile. Problems
 * surface as a Failure whose code names the stage that rejected the download.
 */
package net.solberel.embed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class EmbedUpdateDownload {
    public static final String FEED = "https://dl.embed-updates.example/mobile-web/";
    private static final String LOOPBACK = "http://127.0.0.1:";
    private static final int TIMEOUT_MS = 30_000;

    /**
     * Checked exception carrying a fixed code beside the message; each factory pairs one code with
     * one message, so callers can branch on code.
     */
    public static final class Failure extends Exception{
        public final String code;
        Failure(String code,String message,Throwable cause){super(message,cause);this.code=code;}
        static Failure invalid(){return new Failure("EMBED_DL_INVALID","The embedded update download request is invalid.",null);}
        static Failure network(Throwable t){return new Failure("EMBED_DL_NETWORK","The embedded update download did not complete.",t);}
        static Failure http(int status){return new Failure("EMBED_DL_HTTP","The embedded update feed answered HTTP "+status+'.',null);}
        static Failure integrity(){return new Failure("EMBED_DL_INTEGRITY","The embedded update file does not match its signed size or digest.",null);}
        static Failure storage(Throwable t){return new Failure("EMBED_DL_STORAGE","The embedded update file could not be stored.",t);}
    }

    private final EmbedUpdateFiles files;
    private final boolean allowLoopback;

    public EmbedUpdateDownload(EmbedUpdateFiles files,boolean allowLoopback){
        this.files=files;
        this.allowLoopback=allowLoopback;
    }

    public void download(String bundleId,String path,String url,String sha256,int size)throws Failure{
        byte[]data=fetch(validate(bundleId,path,url,sha256,size),size);
        // fetch already stops past size, so the length check here catches bodies that end short;
        // hex emits lowercase digits, matching the lowercase form validate demands of sha256.
        if(data.length!=size||!hex(digest(data)).equals(sha256))throw Failure.integrity();
        try{
            files.writeFile(bundleId,path,data);
        }catch(IOException|RuntimeException e){
            throw Failure.storage(e);
        }
    }

    private URL validate(String bundleId,String path,String url,String sha256,int size)throws Failure{
        try{
            if(bundleId==null||!bundleId.matches("[a-f0-9]{40}\\.staging")||url==null||sha256==null||!sha256.matches("[a-f0-9]{64}")||size<0||size>EmbedUpdateFiles.MAX_FILE_BYTES)throw Failure.invalid();
            EmbedUpdateFiles.assetPath(path);
            if(!allowed(url,bundleId.substring(0,40),path))throw Failure.invalid();
            URL parsed=new URL(url);
            // Comparing the re-serialized URL with the input rejects any string the parser reads
            // differently from the text that allowed matched.
            if(parsed.getUserInfo()!=null||parsed.getQuery()!=null||parsed.getRef()!=null||!parsed.toString().equals(url))throw Failure.invalid();
            return parsed;
        }catch(IOException|RuntimeException e){
            throw Failure.invalid();
        }
    }

    // Accepts the feed URL, or when enabled a loopback URL whose optional prefix path has no dot segments.
    private boolean allowed(String url,String bundle,String path){
        String suffix='/'+bundle+'/'+path;
        if(url.equals(FEED+bundle+'/'+path))return true;
        if(!allowLoopback||!url.startsWith(LOOPBACK))return false;
        String rest=url.substring(LOOPBACK.length());
        int slash=rest.indexOf('/');
        if(slash<1)return false;
        String port=rest.substring(0,slash),remote=rest.substring(slash);
        if(!port.matches("[1-9][0-9]{0,4}")||Integer.parseInt(port)>65535||!remote.endsWith(suffix))return false;
        // For a rest of 8080/srv/<hash>/a.js, port is 8080, remote is /srv/<hash>/a.js and prefix
        // is /srv; slash<1 above already rejected an empty port.
        String prefix=remote.substring(0,remote.length()-suffix.length());
        if(prefix.isEmpty())return true;
        // Each prefix segment must be non-empty letters, digits or _.-, and the loop then drops
        // the pure dot segments this class would still admit.
        if(!prefix.matches("(?:/[A-Za-z0-9_.-]+)+"))return false;
        for(String segment:prefix.substring(1).split("/",-1)){
            if(segment.equals(".")||segment.equals(".."))return false;
        }
        return true;
    }

    private static byte[] fetch(URL url,int limit)throws Failure{
        HttpURLConnection connection;
        try{
            URLConnection opened=url.openConnection();
            if(!(opened instanceof HttpURLConnection))throw Failure.invalid();
            connection=(HttpURLConnection)opened;
        }catch(IOException|RuntimeException e){
            throw Failure.network(e);
        }
        try{
            connection.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx answer fails as an HTTP status instead of
            // reaching a location validate never checked.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status=connection.getResponseCode();
            if(status!=HttpURLConnection.HTTP_OK)throw Failure.http(status);
            // The buffer starts at the declared size capped at 1 MiB, plus one; the loop throws
            // integrity once the running total would exceed limit, so an oversized body is never
            // buffered in full. Failures thrown here escape the catch below, and finally
            // disconnects either way.
            try(InputStream in=connection.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(limit,1024*1024)+1)){
                byte[]buffer=new byte[16*1024];
                for(int count;(count=in.read(buffer))!=-1;){
                    if(out.size()+count>limit)throw Failure.integrity();
                    out.write(buffer,0,count);
                }
                return out.toByteArray();
            }
        }catch(IOException|RuntimeException e){
            throw Failure.network(e);
        }finally{
            connection.disconnect();
        }
    }

    private static byte[] digest(byte[]data)throws Failure{
        try{
            return MessageDigest.getInstance("SHA-256").digest(data);
        }catch(NoSuchAlgorithmException e){
            throw Failure.integrity();
        }
    }

    private static String hex(byte[]data){
        StringBuilder out=new StringBuilder(data.length*2);
        for(byte value:data){
            out.append(Character.forDigit((value&0xff)>>>4,16));
            out.append(Character.forDigit(value&0x0f,16));
        }
        return out.toString();
    }
}
