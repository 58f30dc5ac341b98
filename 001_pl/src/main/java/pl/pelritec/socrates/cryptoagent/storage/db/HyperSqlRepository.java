package pl.pelritec.socrates.cryptoagent.storage.db;

import java.io.File;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.qualifier.UserAppDir;
import pl.pelritec.socrates.cryptoagent.storage.Repository;
import pl.pelritec.socrates.cryptoagent.storage.excaption.RepositoryOperationException;

/**
 * Magazyn kluczy w plikowej bazie HSQLDB w katalogu użytkownika aplikacji.
 */
public class HyperSqlRepository implements Repository {

    private static final Logger LOG = LoggerFactory.getLogger(HyperSqlRepository.class);

    private final String url;

    @Inject
    public HyperSqlRepository(@UserAppDir File userAppDir) throws SQLException {
        // The database files sit under userAppDir/db with the base name agent. With shutdown=true
        // the database closes when its last connection closes, so each save reopens it.
        url = "jdbc:hsqldb:file:" + new File(userAppDir, "db/agent").getAbsolutePath() + ";shutdown=true";
        try (Connection connection = DriverManager.getConnection(url, "SA", "");
                Statement statement = connection.createStatement()) {
            // IF NOT EXISTS lets the constructor run on every start. An existing table keeps its
            // current layout.
            statement.execute("CREATE TABLE IF NOT EXISTS KEY_PAIR (ID IDENTITY PRIMARY KEY, ALGORITHM VARCHAR(32), "
                    + "PUBLIC_KEY VARBINARY(16384), PRIVATE_KEY VARBINARY(16384), CREATED TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        }
        LOG.debug("Baza danych {}", url);
    }

    @Override
    public void save(KeyPair keyPair) throws RepositoryOperationException {
        try (Connection connection = DriverManager.getConnection(url, "SA", "");
                PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO KEY_PAIR (ALGORITHM, PUBLIC_KEY, PRIVATE_KEY) VALUES (?, ?, ?)")) {
            // Both keys are stored in their getEncoded form. An encoding longer than 16384 bytes
            // makes the insert fail.
            statement.setString(1, keyPair.getPublic().getAlgorithm());
            statement.setBytes(2, keyPair.getPublic().getEncoded());
            statement.setBytes(3, keyPair.getPrivate().getEncoded());
            // ID and CREATED are filled by the database.
            statement.executeUpdate();
        } catch (SQLException e) {
            // SQL errors are wrapped, and nothing is retried.
            throw new RepositoryOperationException("Nie można zapisać pary kluczy", e);
        }
    }
}
