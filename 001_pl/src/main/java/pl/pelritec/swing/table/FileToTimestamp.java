/*
 * Wraps a file queued for time-stamping. It holds the SHA-1 digest computed once in the
 * constructor, the file of a token obtained for it, and a flag for whether stamping took place.
 * getTimestampDate parses that token file and returns its generation time in milliseconds, with -1
 * meaning no usable token.
 */
package pl.pelritec.swing.table;

import iaik.tsp.TimeStampToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Digest;

public class FileToTimestamp extends FileToProcess {
    
    private static final Logger log = LoggerFactory.getLogger(FileToTimestamp.class);
    
    /**
     * Computed only at construction; there is no recompute method, so it reflects the content as
     * of then unless the setter replaces it.
     */
    private byte[] sha1Hash;
    
    private File timestampFile =  null;
    
    private boolean stamped;
    
    public FileToTimestamp(String pathname) 
    throws FileNotFoundException, IOException, NoSuchAlgorithmException, PKIException {
        super(pathname);
        
        // The status is set before hashing, so it is present even if the digest step throws.
        super.setStatus(super.bundle.getString("FileToTimestamp.toStamp"));
        
        log.debug("Liczenie skrótu z pliku: " + pathname + "...");
        final FileInputStream is = new FileInputStream(pathname); 
        byte[] sha1Hash = Digest.digest(is, "SHA1");
        IOUtils.closeQuietly(is);
        log.debug("Liczenie skrótu z pliku: " + pathname + " zakończone");
        
        this.sha1Hash = sha1Hash;
    }
    
    public FileToTimestamp(File f) 
    throws FileNotFoundException, IOException, NoSuchAlgorithmException, PKIException {
        this(f.getPath());
    }
    
    public byte[] getSha1Hash() {
        return sha1Hash;
    }
    
    public void setSha1Hash(byte[] sha1Hash) {
        this.sha1Hash = sha1Hash;
    }
    
    public File getTimestampFile() {
        return timestampFile;
    }
    
    public void setTimestampFile(File timestampFile) {
        this.timestampFile = timestampFile;
    }
    
    public boolean isStamped() {
        return stamped;
    }
    
    public void setStamped(boolean stamped) {
        this.stamped = stamped;
    }
    
    /**
     * Pobiera czas załączonego znacznika czasu. Jeśli dla danego pliku
     * nie ma znacznika czasu bądź wystąpi błąd, to zwraca -1. 
     *  
     */
    public long getTimestampDate() {
        // A missing or never-assigned token file returns -1 without logging, unlike a parse
        // failure.
        if (timestampFile == null || !timestampFile.exists())
            return -1;
        
        try {
            // The whole token file is read into memory and parsed as an IAIK TimeStampToken.
            byte[] tst = FileUtils.readFileToByteArray(timestampFile);
            TimeStampToken token = new TimeStampToken(tst);
            // The generation time is converted to milliseconds since the epoch.
            return token.getTSTInfo().getGenTime().getTime();
        } catch (Exception ex) {
            // Any read or parse failure is logged and falls through to the -1 result.
            log.error("Błąd podczas pobierania czasu znacznika czasu", ex);
        }
        
        return -1;
    }
}
