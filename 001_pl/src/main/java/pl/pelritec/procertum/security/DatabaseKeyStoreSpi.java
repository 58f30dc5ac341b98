/*
 * Serves X.509 certificates from a JDBC table through the KeyStoreSpi contract. Each row holds an
 * alias, the Base64 text of the DER encoding and the hex SHA-1 of that encoding. Settings come
 * either from the Properties constructor or from a properties stream given to engineLoad.
 * engineLoad must run before any other engine method, because it opens the one shared Connection
 * that every query uses. Each query method builds its SQL from the configured table and column
 * names, binds the alias or fingerprint as a parameter, and closes its statement and result set in
 * finally. Only certificate entries are handled, and the key-entry setters do nothing.
 */
package pl.pelritec.procertum.security;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;

/**
 * Magazyn certyfikatów przechowywanych w tabeli bazy danych
 */
class DatabaseKeyStoreSpi extends KeyStoreSpi {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseKeyStoreSpi.class);

    /**
     * Opened by engineLoad and shared by every query method. It stays null until engineLoad
     * succeeds, and finalize is the only place that closes it.
     */
    private Connection connection = null;

    /**
     * JDBC settings filled by loadConfig; a key that is missing from the Properties leaves its
     * field null.
     */
    private String driverClassName = null;

    private String url = null;

    private String username = null;

    private String password = null;

    /**
     * The table and column names are concatenated into the SQL text as given, so they must be
     * valid identifiers for the target database.
     */
    private String tableName = null;

    private String aliasColumn = null;

    private String certificateColumn = null;

    /**
     * Column with the hex SHA-1 of the DER encoding. engineSetCertificateEntry writes it and
     * engineGetCertificateAlias searches it.
     */
    private String sha1Column = null;

    /**
     * Leaves every setting null, so engineLoad must then receive a properties stream, or it fails
     * on the missing driver setting.
     */
    public DatabaseKeyStoreSpi() {
        super();
    }

    /**
     * Preloads the settings, so engineLoad can later be called with a null stream.
     */
    public DatabaseKeyStoreSpi(Properties properties) {
        loadConfig(properties);
    }

    /**
     * Reads the keys driver, url, username, password, table, table.alias, table.certificate and
     * table.certsha1. A second call overwrites every field, including with null for keys absent
     * from the new Properties.
     */
    private void loadConfig(Properties properties) {
        driverClassName = properties.getProperty("driver");
        url = properties.getProperty("url");
        username = properties.getProperty("username");
        password = properties.getProperty("password");
        tableName = properties.getProperty("table");
        aliasColumn = properties.getProperty("table.alias");
        certificateColumn = properties.getProperty("table.certificate");
        sha1Column = properties.getProperty("table.certsha1");
    }

    /**
     * @see KeyStoreSpi#engineAliases()
     */
    @Override
    public Enumeration<String> engineAliases() {
        // Reads all alias values in one query and trims each one, so whitespace around a stored
        // value is not part of the returned alias.
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = connection.createStatement();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(aliasColumn);
            sql.append(" FROM ").append(tableName);
            logger.debug(sql.toString());
            rs = stmt.executeQuery(sql.toString());
            Vector<String> aliases = new Vector<String>();
            while (rs.next()) {
                aliases.add(rs.getString(1).trim());
            }
            // The Vector is filled completely before finally closes the result set, so the
            // returned enumeration does not depend on the closed cursor.
            return aliases.elements();
        } catch (Exception e) {
            // Any failure is logged and ends in the empty enumeration below rather than an
            // exception. This includes a null connection before engineLoad.
            logger.error("", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }

        return new Vector<String>().elements();
    }

    /**
     * @see KeyStoreSpi#engineContainsAlias(String)
     */
    @Override
    public boolean engineContainsAlias(String alias) {
        // Existence test by exact match on the alias column. Case and padding rules are those of
        // the database comparison.
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(aliasColumn);
            sql.append(" FROM ").append(tableName);
            sql.append(" WHERE ").append(aliasColumn);
            sql.append(" = ?");
            logger.debug(sql.toString());
            stmt = connection.prepareStatement(sql.toString());
            stmt.setString(1, alias);
            rs = stmt.executeQuery();
            // One row is enough; further rows with the same alias do not change the answer.
            if (rs.next()) {
                return true;
            }
        } catch (Exception e) {
            // Errors are logged and reported as false, which looks the same as a missing alias.
            logger.error("", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }

        return false;
    }

    /**
     * @see KeyStoreSpi#engineDeleteEntry(String)
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        // Removes every row carrying the alias. Zero matching rows is not an error, and only
        // SQLException is converted to KeyStoreException.
        PreparedStatement stmt = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ").append(tableName);
            sql.append(" WHERE ").append(aliasColumn);
            sql.append(" = ?");
            logger.debug(sql.toString());
            stmt = connection.prepareStatement(sql.toString());
            stmt.setString(1, alias);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new KeyStoreException(e);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * @see KeyStoreSpi#engineGetCertificate(String)
     */
    @Override
    public Certificate engineGetCertificate(String alias) {
        // Fetches the Base64 text of the first matching row and decodes it into an IAIK
        // X509Certificate.
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(certificateColumn);
            sql.append(" FROM ").append(tableName);
            sql.append(" WHERE ").append(aliasColumn);
            sql.append(" = ?");
            logger.debug(sql.toString());
            stmt = connection.prepareStatement(sql.toString());
            stmt.setString(1, alias);
            rs = stmt.executeQuery();
            // With no matching row, next() returns false and getString throws SQLException. The
            // catch below turns that into a null return.
            rs.next();
            String encodedStr = rs.getString(1);
            Certificate certificate = new X509Certificate(Base64.decode(encodedStr));
            return certificate;
        } catch (Exception e) {
            logger.error("", e);
            return null;
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
    }

    /**
     * @see KeyStoreSpi#engineGetCertificateAlias(Certificate)
     */
    @Override
    public String engineGetCertificateAlias(Certificate paramCertificate) {
        // Looks the alias up by fingerprint rather than by comparing certificates. The DER
        // encoding is hashed with SHA-1 and hex-encoded with the same HexUtil call used on insert,
        // so the text matches the stored column value.
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(aliasColumn);
            sql.append(" FROM ").append(tableName);
            sql.append(" WHERE ").append(sha1Column);
            sql.append(" = ?");
            logger.debug(sql.toString());
            stmt = connection.prepareStatement(sql.toString());
            byte[] sha1 = Digest.digest(paramCertificate.getEncoded(), "SHA1");
            stmt.setString(1, HexUtil.bytesToHex(sha1));
            rs = stmt.executeQuery();
            // If no row matches, getString on the invalid row throws; the exception is logged and
            // null is returned.
            rs.next();
            return rs.getString(1).trim();
        } catch (Exception e) {
            logger.error("", e);
            return null;
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
    }

    /**
     * @see KeyStoreSpi#engineGetCertificateChain(String)
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    /**
     * @see KeyStoreSpi#engineGetCreationDate(String)
     */
    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    /**
     * @see KeyStoreSpi#engineGetKey(String, char[])
     */
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
            UnrecoverableKeyException {
        return null;
    }

    /**
     * @see KeyStoreSpi#engineIsCertificateEntry(String)
     */
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        // Every stored row counts as a certificate entry, so this is the same existence test as
        // engineContainsAlias.
        return engineContainsAlias(alias);
    }

    /**
     * @see KeyStoreSpi#engineIsKeyEntry(String)
     */
    @Override
    public boolean engineIsKeyEntry(String alias) {
        // Rows carry no key material, so no alias is reported as a key entry.
        return false;
    }

    /**
     * @see KeyStoreSpi#engineLoad(InputStream, char[])
     */
    @Override
    public void engineLoad(InputStream is, char[] password) throws IOException, NoSuchAlgorithmException,
            CertificateException {
        // A non-null stream replaces the whole configuration, while a null stream keeps what the
        // Properties constructor set. The password argument is not used.
        try {
            if (is != null) {
                Properties properties = new Properties();
                properties.load(is);
                loadConfig(properties);
            }

            // Only the driver setting is checked here. This IOException is not matched by the
            // catch clauses below, so it reaches the caller.
            if (driverClassName == null) {
                throw new IOException("Nie ustawiono wszystkich wymaganych parametrów");
            }
            // Loading the driver class lets older JDBC drivers register themselves with
            // DriverManager.
            Class.forName(driverClassName);

            // The char[] parameter named password shadows the field, so the qualified reference is
            // what passes the configured database password.
            connection = DriverManager.getConnection(url, username, DatabaseKeyStoreSpi.this.password);
        } catch (ClassNotFoundException e) {
            // A missing driver class is only logged, and the method returns without opening a
            // connection.
            logger.error("", e);
        } catch (SQLException e) {
            logger.error("", e);
            // SQL failures reach the caller as IOException carrying only the message text.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * @see KeyStoreSpi#engineSetCertificateEntry(String, java.security.cert.Certificate)
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
        // Always issues an INSERT and never updates an existing row. A repeated alias therefore
        // depends on the table's own constraints, and any failure, SQL or encoding, becomes a
        // KeyStoreException.
        PreparedStatement stmt = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ").append(tableName);
            sql.append(" (").append(aliasColumn).append(", ").append(certificateColumn).append(", ").append(sha1Column);
            sql.append(") VALUES (?, ?, ?)");
            logger.debug(sql.toString());
            stmt = connection.prepareStatement(sql.toString());
            stmt.setString(1, alias);
            stmt.setString(2, Base64.encode(certificate.getEncoded()));
            // The fingerprint covers the same DER bytes that were Base64-encoded, which is what
            // engineGetCertificateAlias hashes at lookup time.
            byte[] sha1 = Digest.digest(certificate.getEncoded(), "SHA1");
            stmt.setString(3, HexUtil.bytesToHex(sha1));
            stmt.executeUpdate();
        } catch (Exception e) {
            logger.error("", e);
            throw new KeyStoreException(e);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * @see KeyStoreSpi#engineSetKeyEntry(String, byte[], Certificate[])
     */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
    }

    /**
     * @see KeyStoreSpi#engineSetKeyEntry(String, Key, char[], Certificate[])
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
    }

    /**
     * @see KeyStoreSpi#engineSize()
     */
    @Override
    public int engineSize() {
        // Counts rows, not distinct aliases. Any failure returns -1, so a negative value signals
        // an error rather than an empty table.
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = connection.createStatement();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT COUNT(*) FROM ").append(tableName);
            logger.debug(sql.toString());
            rs = stmt.executeQuery(sql.toString());
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            logger.error("", e);
            return -1;
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
        }
    }

    /**
     * @see KeyStoreSpi#engineStore(OutputStream, char[])
     */
    @Override
    public void engineStore(OutputStream os, char[] password) throws IOException, NoSuchAlgorithmException,
            CertificateException {
    }

    /**
     * Runs when the object is garbage collected and is the only place the shared connection gets
     * closed.
     */
    @Override
    protected void finalize() {
        closeConnection();
    }

    /**
     * A close error is logged, not thrown, so finalize completes.
     */
    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Accepts null, so finally blocks can call it even when creating the statement failed. Close
     * errors are only logged, so they cannot replace the method's own result or exception.
     */
    private void closeStatement(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            logger.error("", e);
        }
    }

    /**
     * Same contract as closeStatement, for result sets.
     */
    private void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            logger.error("", e);
        }
    }
}
