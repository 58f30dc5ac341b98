/*
 * Builds read-only table models for the system properties dialog. libraryModel sorts the map of
 * library names to minimum versions and asks VersionChecker for each installed version. It adds a
 * row per library with the found version and a status (meets the minimum, below it, or lookup
 * error), and a library that is not found gets no row. propertiesModel lists every JVM system
 * property with its value, sorted without regard to case.
 */
package pl.pelritec.swing.system.dialogs;

import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.swing.system.DLLVersion;
import pl.pelritec.swing.system.VersionChecker;

/**
 * Klasa zawierająca metody do generowania modeli tabeli dla okna {@link SystemPropertiesDialog}
 *
 */
public class SystemDialogTableModelFactory {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/system/Bundle");
	private static final Logger log = LoggerFactory.getLogger(SystemDialogTableModelFactory.class);

	public static DefaultTableModel libraryModel(Map<String, DLLVersion> list) {
		// Collation rules put each lowercase letter before its uppercase form and each Polish
		// accented letter right after its base letter, so names sort in Polish alphabetical order
		// rather than by char code.
		String rules = "<a<ą<A<Ą<b<B<c<ć<C<Ć<d<D<e<ę<E<Ę<f<F<g<G<h<H<i<I<j<J<k<K<l<ł<L<Ł<m<M<n<ń<N<Ń<o<ó<O<Ó<p<P<q<Q<r<R<s<ś<S<Ś<t<T<u<U<v<V<w<W<x<X<y<Y<z<ź<ż<Z<Ź<Ż";
		RuleBasedCollator collator = null;
		try {
			collator = new RuleBasedCollator(rules);
		} catch (ParseException e) {
		}
		
		// The TreeMap fixes the row order through the collator; if the rules failed to parse, the
		// collator is still null and the map uses natural String order instead.
		TreeMap<String,DLLVersion> libraryList = new TreeMap<String, DLLVersion>(collator);
		libraryList.putAll(list);
		

		// Overriding isCellEditable makes every cell read-only.
		DefaultTableModel model = new DefaultTableModel(){//NOPMD
			@Override
            public boolean isCellEditable(int row, int column) {
				return false;
            }};
        	
        
    	model.addColumn(bundle.getString("ModelPrepare.libraryModel.library"));
		model.addColumn(bundle.getString("ModelPrepare.libraryModel.version"));
		model.addColumn(bundle.getString("ModelPrepare.libraryModel.compability"));
		
		Object[] keyList = libraryList.keySet().toArray();
		for(Object library : keyList){
			
			//
			// Sprawdzamy każdą bibliotekę z podanej listy
			//
			DLLVersion version = VersionChecker.getVersion(library.toString());
			if(version.isOk()) {
				DLLVersion requiredVersion = libraryList.get(library);
				if(version.compareTo(requiredVersion) < 0){
					log.debug("Znaleziono bibliotekę " + library + " o numerze wersji " + version.getFullVersion() +
					", gdzie wymagana wersja to " +  requiredVersion.getFullVersion()
					);
					model.addRow(new String[] {
							library.toString(),
							version.getFullVersion(),
							bundle.getString("ModelPrepare.libraryModel.requiredError") + " " + requiredVersion.getFullVersion()
					});
				} else {
					log.debug("Znaleziono bibliotekę " + library + " o numerze wersji " + version.getFullVersion());
					model.addRow(new String[] {
							library.toString(),
							version.getFullVersion(),
							bundle.getString("ModelPrepare.libraryModel.requiredOk")
					});
				}
			}
			else if(version.getError() == 2 || 
					(SystemUtils.IS_OS_WINDOWS_XP && version.getError() == 1812)){ 	// NOSONAR Windows XP error 1812    		
				// Error 2, or 1812 on Windows XP, is treated as the library being absent: it is
				// only logged at debug level and adds no row.
				log.debug("Biblioteka " + library + " nie została odnaleziona w systemie");
			}							    		
			else {
				// Any other error adds a row with the localized error message in the version
				// column and an empty status column.
				log.error("Błąd podczas pobierania numeru wersji biblioteki " + library + ": " + version.getErrorMessage());
				String errorMsg = bundle.getString("ModelPrepare.libraryModel.error") + ": " + version.getErrorMessage();
				model.addRow(new String[] {library.toString(),errorMsg,""});
			}
		}
		return model;
	}

	public static DefaultTableModel propertiesModel() {
		DefaultTableModel model = new DefaultTableModel() {

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		Properties props = System.getProperties();

		// The property names are copied into a String array, which requires every key to be a
		// String, and sorted ignoring case, so "Path" and "path.separator" sit next to each other.
		String[] propsNames = (String[]) props.keySet().toArray(new String[1]);
		Arrays.sort(propsNames, String.CASE_INSENSITIVE_ORDER);

		model.addColumn(bundle.getString("ModelPrepare.propertiesModel.name"));
		model.addColumn(bundle.getString("ModelPrepare.propertiesModel.value"));

		log.debug("Wczytywanie Java Properties");

		for (String name : propsNames) {
			Object value = props.get(name);
			model.addRow(new Object[] { name, value });
			// The isDebugEnabled check skips building the concatenated message for each property
			// when debug logging is off.
			if (log.isDebugEnabled() == true) {
				log.debug(" " + name + ": " + value);
			}
		}
		return model;
    }
}
