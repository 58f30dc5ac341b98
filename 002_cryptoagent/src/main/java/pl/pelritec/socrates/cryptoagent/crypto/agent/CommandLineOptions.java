/*
 * Parses the launch arguments once, in the constructor, with Apache Commons CLI, and answers the
 * Options queries from that parse. Options t, p, xkms, save and d are plain switches, o takes one
 * value that is passed to a.parseStringPorts, and the first leftover argument is read as a locale.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.e.a;

public class CommandLineOptions implements Options {

	private final Logger log = LoggerFactory.getLogger(CommandLineOptions.class);

	private final CommandLine commandLine;

	/**
	 * SneakyThrows lets the parser's checked ParseException escape undeclared, so an unknown
	 * option or a missing value for o fails construction.
	 */
	@SneakyThrows
	public CommandLineOptions(String[] args) {
		org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();
		options.addOption(new Option("t", false, "Chowanie aplikacji do zasobnika systemowego"));
		options.addOption(new Option("p", false, "Parowanie strony z CryptoAgentem"));
		options.addOption(new Option("o", true, "--"));
		options.addOption(new Option("xkms", false, "Łączenie się z XKMS"));
		options.addOption(new Option("save", false, "Używanie dodatkowego magazynu dyskowego"));
        options.addOption(new Option("d", false, "Użycie domyślnej bazy"));

		commandLine = new DefaultParser().parse(options, args);
	}

	@Override
	public Optional<Locale> getLocale() {
		String[] args = commandLine.getArgs();
		if (args.length > 0) {
			try {
				// A blank argument trims to null and gives an empty Optional; "pl_PL" yields
				// language pl and country PL; a malformed value such as "pl-PL" throws, is logged
				// at debug, and also gives an empty Optional.
				return Optional.ofNullable(LocaleUtils.toLocale(StringUtils.trimToNull(args[0])));
			} catch (Exception e) {
				log.debug("Niepoprawna wartość języka " + args[0], e);
			}
		}
		return Optional.empty();
	}

	@Override
	public boolean isSystemTrayEnabled() {
		return commandLine.hasOption("t");
	}

	public boolean isPairingEnabled() {
		return commandLine.hasOption("p");
	}

	@Override
	public Optional<List<String>> getPorts() {
		if (!commandLine.hasOption("o")) {
			return Optional.empty();
		}
		// The value is present here because o is declared to take an argument.
		return Optional.of(a.parseStringPorts(commandLine.getOptionValue("o")));
	}

    public boolean useDefaultDatabase() {return commandLine.hasOption("d");}

	public boolean useXkmsConnection() {
		return commandLine.hasOption("xkms");
	}

	public boolean useLocalCertificateStorage() {
		return commandLine.hasOption("save");
	}
}
