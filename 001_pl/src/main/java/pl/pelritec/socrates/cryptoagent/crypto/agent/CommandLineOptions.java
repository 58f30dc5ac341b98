/*
 * Parses the startup arguments once, with Apache Commons CLI, and answers every Options query from
 * the stored CommandLine. Each flag maps to one boolean query. The "o" option carries a value that
 * is turned into a list of ports. The first argument that is not an option is read as the locale.
 * Bad arguments make the constructor throw ParseException, so no object exists for them.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.utils.PortsParser;

/**
 * Opcje podane podczas uruchamiania aplikacji
 */
public class CommandLineOptions implements Options {

    private final Logger log = LoggerFactory.getLogger(CommandLineOptions.class);
    private final CommandLine commandLine;

    /**
     * @param args parametry ze startowej metody main
     * @throws ParseException wyjątek parsowania parametrów
     */
    public CommandLineOptions(final String[] args) throws ParseException {
        // Only "o" takes an argument. DefaultParser rejects options that are not defined here with
        // a ParseException.
        final org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();
        options.addOption(new Option("t", false, "Chowanie aplikacji do zasobnika systemowego"));
        options.addOption(new Option("p", false, "Parowanie strony z CryptoAgentem"));
        options.addOption(new Option("o", true, "--"));
        options.addOption(new Option("xkms", false, "\u0141\u0105czenie si\u0119 z XKMS"));
        options.addOption(new Option("save", false, "U\u017cywanie dodatkowego magazynu dyskowego"));
        options.addOption(new Option("d", false, "U\u017cycie domy\u015blnej bazy"));

        CommandLineParser commandLineParser = new DefaultParser();
        commandLine = commandLineParser.parse(options, args);
    }

    @Override
    public Optional<Locale> getLocale() {
        // getArgs holds the leftover arguments that are not options. For example, "-t pl_PL"
        // yields pl_PL as the locale.
        final String[] args = commandLine.getArgs();

        if (args.length > 0) {
            try {
                // trimToNull turns a blank argument into null, and toLocale(null) gives null, so
                // the result is Optional.empty. A malformed value makes toLocale throw, and the
                // catch below turns that into an empty result as well.
                return Optional.ofNullable(LocaleUtils.toLocale(StringUtils.trimToNull(args[0])));
            } catch (final Exception e) {
                log.debug("Niepoprawna warto\u015b\u0107 j\u0119zyka " + args[0], e);
            }
        }

        return Optional.empty();
    }

    @Override
    public boolean isSystemTrayEnabled() {
        return commandLine.hasOption("t");
    }

    @Override
    public boolean isPairingEnabled() {
        return commandLine.hasOption("p");
    }

    @Override
    public Optional<List<String>> getPorts() {
        // An empty Optional means "o" was not given. This keeps a missing option apart from a
        // value that parses to an empty list.
        if (!commandLine.hasOption("o")) {
            return Optional.empty();
        }

        String optionValue = commandLine.getOptionValue("o");
        // The accepted port syntax is decided entirely by PortsParser.
        List<String> ports = PortsParser.parseStringPorts(optionValue);

        return Optional.of(ports);
    }

    @Override
    public boolean useDefaultDatabase() {
        return commandLine.hasOption("d");
    }
    
    @Override
    public boolean useXkmsConnection() {
        return commandLine.hasOption("xkms");
    }
    
    @Override
    public boolean useLocalCertificateStorage() {
        return commandLine.hasOption("save");
    }

}
