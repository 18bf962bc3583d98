/*
 * Runs a PDN document-generation request from the shell for one of three levels: entity,
 * enterprise or holding. It loads configuration from /pdn/config and checks the arguments. It then
 * reads from database metadata the schemas that match the requested period and close. Next it runs
 * each configured process line through the Shell, with its placeholders filled in. Finally every
 * PDF in the level's document directory is renamed by the Pattern chosen from the document type in
 * its /Keywords line. execute alone fills the shared fields that the level methods,
 * loadPatternsFile and adaptDocumentFileNames read, so those helpers rely on execute having run
 * its earlier steps first.
 */
package cl.solnoria.pdn;

import cl.solnoria.core.util.Directory;
import cl.solnoria.core.util.DirectoryCleaner;
import cl.solnoria.core.util.JDBCUtils;
import cl.solnoria.core.util.Padder;
import cl.solnoria.core.util.PropertiesLoader;
import cl.solnoria.core.util.PropertiesLoaderException;
import cl.solnoria.core.util.shell.Shell;
import cl.solnoria.core.util.shell.ShellCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.DataSource;

/**
 * Comando de shell que genera los documentos PDN a nivel de entidad,
 * empresa u holding ejecutando los procesos configurados y renombrando
 * luego los documentos generados según los patrones definidos.
 */
public class PDNShellCommand implements ShellCommand {

    /**
     * execute stores one of these values in level and switches on it to choose entityLevelRequest,
     * enterpriseLevelRequest or holdingLevelRequest.
     */
    public final static int LEVEL_ENTITY = 0;
    public final static int LEVEL_ENTERPRISE = 1;
    public final static int LEVEL_HOLDING = 2;

    /**
     * loadSchemaNames passes this name to JDBCUtils.getDataSource; it is public and not final, so
     * other code can assign it before a run.
     */
    public static String DATA_SOURCE_NAME = "@/pdn/config/etc/pwf.properties";

    ///////////////////////////////////////////////////////////////////////////

    private Shell shell;
    /**
     * The streams and options below are set by execute for each run and read by the helper
     * methods, which receive none of them as parameters.
     */
    private PrintStream out;
    private PrintStream err;
    /**
     * True only when the shell variable pdnDebug is exactly "true"; it enables stack traces and
     * the dumps of indexes, patterns, processes and schema names.
     */
    private boolean debug;
    private int level;
    /**
     * period is six digits (year then month, e.g. 201009) and close is three digits; execute
     * checks both by regex before they are used, and a close of 000 selects every close of the
     * period.
     */
    private String period;
    private String close;
    private String entityType;
    private String entityName;
    private String rut;
    private String holdingID;
    /**
     * Set only when the last argument is exactly "clean"; any other word, such as noclean, leaves
     * the document directory untouched.
     */
    private boolean clean;
    /**
     * Sorted schema names for the period, filled by loadSchemaNames; never empty once execute
     * passes that step, because an empty result aborts with code 2.
     */
    private String[] schemaNames;

    /**
     * entityTypes maps a type to its directory name, entityNames maps a type to a Properties whose
     * keys are that type's entity names, docTypeIndexes maps a document type to its array of index
     * token names, and the pattern maps hold compiled Pattern values keyed by document type.
     */
    private Properties generalParameters;
    private Properties entityTypes;
    private Properties entityNames;
    private Properties docTypeIndexes;
    private Properties defaultDocTypePatterns;
    private Properties selectedLevelDocTypePatterns;
    /**
     * Used by adaptDocumentFileNames; built by copying the defaults first and the level's own
     * patterns second, so a level entry replaces the default for the same document type.
     */
    private Properties finalDocTypePatterns;

    /**
     * Millisecond timestamps taken at the start of execute and after generation, used for the
     * throughput line.
     */
    private long ti;
    private long tf;
    /**
     * Incremented by adaptDocumentFileNames only for PDFs that were actually renamed; it feeds the
     * final report.
     */
    private int nDocuments;

    ///////////////////////////////////////////////////////////////////////////

    private static void usage(PrintStream err) {
        // Printed for every malformed argument list; those paths return 1.
        err.println(
            "Usage:\n" +
            "      entidad <tipo> <nombre> <periodo> <cierre> <clean>\n" +
            "    | empresa <rut>           <periodo> <cierre> <clean>\n" +
            "    | holding <id>            <periodo> <cierre> <clean>\n" +
            "\n" +
            "Examples:\n" +
            "    entidad isapre vidasana 201009 003 clean\n" +
            "    empresa 12345678 201009 000 noclean\n"
        );
    }

    /**
     * Returns 0 on success, 1 for malformed arguments, 2 for configuration, validation or
     * schema-loading errors, and 3 when generation or renaming throws. Configuration files are
     * loaded before the arguments are checked, so a missing config file yields 2 even when the
     * arguments are also wrong.
     */
    public int execute(
            Shell shell,
            String[] args,
            InputStream in,
            PrintStream out,
            PrintStream err) {
        ti = System.currentTimeMillis();
        this.shell = shell;
        this.out = out;
        this.err = err;

        String pdnDebug = shell.getVariable("pdnDebug");
        // Comparing the constant side after the null check means an unset variable simply leaves
        // debug off.
        debug = pdnDebug != null && pdnDebug.equals("true");

        //-----------------------------------------------------------------------
        // carga de todos los archivos de configuración
        //-----------------------------------------------------------------------

        /*
         * carga de los parámetros generales.
         */
        PropertiesLoader loader = new PropertiesLoader();
        try {
            // Needed before anything else because loadSchemaNames reads catalogName from it.
            generalParameters =
                loader.load("/pdn/config/etc/parameters.config");
        } catch(PropertiesLoaderException e) {
            err.println(e.getMessage());
            if(debug) {
                e.printStackTrace(err);
            }
            return 2;
        }

        /*
         * carga de los tipos de entidades válidos.
         */
        try {
            entityTypes = loader.load("/pdn/config/entidades/tipos.config");
        } catch(PropertiesLoaderException e) {
            err.println(e.getMessage());
            if(debug) {
                e.printStackTrace(err);
            }
            return 2;
        }

        /*
         * para cada tipo de entidad se carga la configuración de las entidades.
         */
        entityNames = new Properties();
        // A type whose value is D reads /pdn/config/entidades/D/entidades.config, and the result
        // is stored under the type key; a single failing type stops the whole run with code 2.
        for(Iterator iterator = entityTypes.keySet().iterator();
            iterator.hasNext();) {
            String entityType = (String) iterator.next();
            String entityTypeDirName = (String) entityTypes.get(entityType);
            try {
                Properties typeEntityNames = loader.load(
                    new StringBuffer()
                    .append("/pdn/config/entidades/")
                    .append(entityTypeDirName)
                    .append("/entidades.config")
                    .toString()
                );
                entityNames.put(entityType, typeEntityNames);
            } catch(PropertiesLoaderException e) {
                err.println(e.getMessage());
                return 2;
            }
        }

        //-----------------------------------------------------------------------
        // análisis de parámetros
        //-----------------------------------------------------------------------

        if(args.length != 5 && args.length != 6) {
            usage(err);
            return 1;
        }

        // The last three arguments are read from the end, so the same code serves entidad with six
        // arguments and empresa or holding with five. For "entidad isapre vidasana 201009 003
        // clean" this gives period 201009, close 003 and clean true.
        clean = args[args.length - 1].equals("clean");
        close = args[args.length - 2];
        period = args[args.length - 3];
        // Only the digit counts are checked here; a period such as 201013 passes but then matches
        // no schema, and the run fails with code 2 in the next step.
        if(!period.matches("\\d{6}") || !close.matches("\\d{3}")) {
            usage(err);
            return 1;
        }

        /*
         * Carga de los nombres válidos de esquemas de bases de datos para el
         * período especificado. Sólo interesan los schemas del catálogo
         * configurado con el formato PWYYMMCNNN: el prefijo PW, dos dígitos
         * del año, dos dígitos del mes, la letra C y finalmente el número de
         * cierre de tres dígitos.
         */
        try {
            // Requires generalParameters, period and close to be set and a reachable database; it
            // runs before the level word is validated, so even an unknown level needs the database
            // first.
            loadSchemaNames();
        } catch(IOException e) {
            err.println("Cannot load schema names");
            return 2;
        }

        String sLevel = args[0];
        if(sLevel.equals("entidad")) {
            level = LEVEL_ENTITY;
            // The length check above accepted five or six arguments; entidad narrows that to six,
            // and empresa and holding to five.
            if(args.length != 6) {
                usage(err);
                return 1;
            }
            entityType = args[1]; // tipo de entidad
            entityName = args[2]; // nombre de entidad
            // Both the type and the name must appear in the loaded configuration; the name is
            // looked up in that type's map built from its entidades.config.
            if(entityTypes.get(entityType) == null) {
                err.println(
                    new StringBuffer()
                    .append("Unknown entity type '")
                    .append(entityType)
                    .append("'")
                    .toString()
                );
                return 2;
            }
            Map entityNames = (Map) this.entityNames.get(entityType);
            if(entityNames.get(entityName) == null) {
                err.println(
                    new StringBuffer()
                    .append("Unknown entity '")
                    .append(entityName)
                    .append("' ")
                    .append("for entity type '")
                    .append(entityType)
                    .append("'")
                    .toString()
                );
                return 2;
            }
        }
        else if(sLevel.equals("empresa")) {
            level = LEVEL_ENTERPRISE;
            if(args.length != 5) {
                usage(err);
                return 1;
            }
            rut = args[1]; // rut de empresa
            // A rut is digits, optionally followed by a hyphen and one digit or k/K: 12345678 and
            // 12345678-K pass, while 12.345.678 fails.
            if(!rut.matches("\\d+(-[\\dkK])?")) {
                err.println(
                    new StringBuffer()
                    .append("Invalid rut '")
                    .append(rut)
                    .append("'")
                    .toString()
                );
                return 2;
            }
        }
        else if(sLevel.equals("holding")) {
            level = LEVEL_HOLDING;
            if(args.length != 5) {
                usage(err);
                return 1;
            }
            holdingID = args[1]; // id de holding
            // A holding counts as known only when its .empresas file exists as a readable regular
            // file; holdingLevelRequest later reads that same file as the enterprise list.
            if(!existHolding(holdingID)) {
                err.println(
                    new StringBuffer()
                    .append("Unknown holding '")
                    .append(holdingID)
                    .append("' ")
                    .toString()
                );
                return 2;
            }
        }
        else {
            usage(err);
            return 1;
        }

        //-----------------------------------------------------------------------
        // carga los índices para cada tipo de documento o archivo
        //-----------------------------------------------------------------------

        try {
            // Each value is split on commas into the token names of that document type's index.
            // This must happen before any pattern file is loaded, since loadPatternsFile looks up
            // these arrays and rejects unknown types.
            Properties indexes = loader.load("/pdn/config/indices.config");
            docTypeIndexes = new Properties();
            for(Iterator iterator = indexes.keySet().iterator();
                iterator.hasNext();) {
                String docTypeName = (String) iterator.next();
                String docIndex = (String) indexes.get(docTypeName);
                String[] tokens = docIndex.split(",");
                docTypeIndexes.put(docTypeName, tokens);
                if(debug) {
                    out.println(
                        new StringBuffer()
                        .append(docTypeName)
                        .append(":")
                        .toString()
                    );
                    for(int i = 0; i < tokens.length; i++) {
                        out.println(
                            new StringBuffer()
                            .append("  ")
                            .append(tokens[i])
                            .toString()
                        );
                    }
                    out.println();
                }
            }
        } catch(PropertiesLoaderException e) {
            err.println(e.getMessage());
            return 2;
        }

        //-----------------------------------------------------------------------
        // carga patrones por omisión
        //-----------------------------------------------------------------------

        try {
            // The defaults are compiled once here; each level method then merges its own file over
            // them.
            defaultDocTypePatterns = loadPatternsFile("/pdn/config/default.patrones");
        } catch(PropertiesLoaderException e) {
            err.println(e.getMessage());
            return 2;
        }

        //-----------------------------------------------------------------------
        // generar los documentos
        //-----------------------------------------------------------------------

        try {
            // level always holds one of the three constants at this point, because every other
            // level word returned 1 above.
            switch(level) {
            case LEVEL_ENTITY:
                entityLevelRequest();
                break;
            case LEVEL_ENTERPRISE:
                enterpriseLevelRequest();
                break;
            case LEVEL_HOLDING:
                holdingLevelRequest();
                break;
            }
            // The elapsed time includes configuration and schema loading as well as generation.
            // When dt is 0 no report is printed, which also avoids dividing by zero. Example: 50
            // documents in 2500 ms gives 50 / 2.5 = 20.00 docs/s.
            tf = System.currentTimeMillis();
            long dt = tf - ti;
            if(dt > 0) {
                float average = nDocuments / (dt / 1000.0f);
                out.println(
                    new StringBuffer()
                    .append(Padder.padSeparators(nDocuments).trim())
                    .append(" documents processed in ")
                    .append(Padder.padSeparators(dt).trim())
                    .append(" ms at ")
                    .append(Padder.lpadSeparators(average, 6, 2).trim())
                    .append(" ")
                    .append("docs/s.")
                    .toString()
                );
            }
        } catch(Exception e) {
            // Any exception from the level methods or the report, checked or unchecked, ends the
            // run with code 3 after its message is printed.
            err.println(e.getMessage());
            if(debug) {
                e.printStackTrace(err);
            }
            return 3;
        }

        return 0;
    }

    /**
     * Loads a properties file mapping document type to pattern spec and replaces each string value
     * in place with a Pattern built from that type's index tokens. Any key missing from
     * docTypeIndexes rejects the whole file, and a spec that Pattern cannot parse is also reported
     * as a PropertiesLoaderException naming the type and the file.
     */
    private Properties loadPatternsFile(String fileName)
        throws PropertiesLoaderException {
        PropertiesLoader loader = new PropertiesLoader();
        Properties patterns = loader.load(fileName);
        for(Iterator iterator = patterns.keySet().iterator();
            iterator.hasNext();) {
            String docTypeName = (String) iterator.next();
            String[] tokens = (String[]) docTypeIndexes.get(docTypeName);
            if(tokens == null) {
                throw new PropertiesLoaderException(
                    new StringBuffer()
                    .append("Unknown document type '")
                    .append(docTypeName)
                    .append("' ")
                    .append(" in file '")
                    .append(fileName)
                    .append("'")
                    .toString()
                );
            }

            String spec = (String) patterns.get(docTypeName);
            try {
                Pattern pattern = new Pattern(tokens, spec);
                if(debug) {
                    out.println(
                        new StringBuffer()
                        .append(spec)
                        .append(" ")
                        .append(pattern)
                        .toString()
                    );
                }
                // Replaces the value of an existing key, so the key set being iterated is not
                // structurally changed.
                patterns.put(docTypeName, pattern);
            } catch(PatternException e) {
                throw new PropertiesLoaderException(
                    new StringBuffer()
                    .append("Invalid pattern for document type '")
                    .append(docTypeName)
                    .append("' in file '")
                    .append(fileName)
                    .append("'")
                    .toString()
                );
            }
        }
        return patterns;
    }

    /**
     * Collects the schema names of the configured catalog whose encoded year, month and close
     * match the request, sorts them and stores them in schemaNames. An IOException is thrown when
     * catalogName is missing, the database query fails or nothing matches.
     */
    private void loadSchemaNames()
        throws IOException {
        String catalogName = (String) generalParameters.get("catalogName");
        if(catalogName == null) {
            throw new IOException("Cannot find 'catalogName' general parameter");
        }

        List schemaNamesList = new ArrayList();

        Connection connection = null;
        ResultSet rs = null;
        try {
            DataSource dataSource = JDBCUtils.getDataSource(DATA_SOURCE_NAME);
            connection = dataSource.getConnection();
            DatabaseMetaData dbMetaData = connection.getMetaData();
            // getSchemas yields one row per schema with TABLE_SCHEM and TABLE_CATALOG columns;
            // only rows whose catalog equals catalogName are considered.
            rs = dbMetaData.getSchemas();
            while(rs.next()) {
                String tableCatalogName = rs.getString("TABLE_CATALOG");
                String tableSchemaName = rs.getString("TABLE_SCHEM");
                if(catalogName.equals(tableCatalogName)) {
                    // The shape is checked before any parsing: ten characters, the PW prefix and C
                    // at index 6. For PW1009C003 the year is 2000 + 10 = 2010 and the month is 09,
                    // giving 100 × 2010 + 9 = 201009, and the close is 003.
                    if(tableSchemaName.length() == 10
                       && tableSchemaName.startsWith("PW")
                       && tableSchemaName.charAt(6) == 'C') {
                        try {
                            // A schema whose year or month part is not numeric throws
                            // NumberFormatException here and is skipped by the catch below.
                            int period = Integer.parseInt(this.period);
                            int year =
                                2000 + Integer.parseInt(tableSchemaName.substring(2, 4));
                            int month =
                                Integer.parseInt(tableSchemaName.substring(4, 6));
                            if(100 * year + month != period) continue;
                            String closeNumber = tableSchemaName.substring(7);
                            // A close of 000 acts as a wildcard and keeps every close of the
                            // period; otherwise the three-digit close must match exactly as text.
                            if(closeNumber.equals(close) || close.equals("000")) {
                                schemaNamesList.add(tableSchemaName);
                            }
                        } catch(NumberFormatException e) {
                            // ignorar este schema
                        }
                    }
                }
            }
        } catch(SQLException e) {
            if(debug) {
                e.printStackTrace();
            }
            // SQL failures are rethrown as IOException so that execute reports them with code 2.
            throw new IOException("Cannot load schema names");
        } finally {
            // The result set is closed before its connection, and failures while closing are
            // ignored so they do not replace the real outcome.
            if(rs != null) {
                try {
                    rs.close();
                } catch(SQLException e) {
                    // ignore
                }
            }
            if(connection != null) {
                try {
                    connection.close();
                } catch(SQLException e) {
                    // ignore
                }
            }
        }

        /*
         * Se deben haber cargado uno o más schemas válidos para el
         * período para poder generar los documentos. Si no es así,
         * entonces no se debe continuar.
         */
        if(schemaNamesList.size() == 0) {
            throw new IOException("At least one schema must be available");
        }

        /*
         * Dejar ordenados por periodo y cierre (del más antiguo al
         * más reciente).
         */
        Collections.sort(schemaNamesList);
        // Every kept name has the same fixed-width layout, so plain string sorting orders by year,
        // then month, then close; for example, PW1009C001 sorts before PW1009C003.
        schemaNames = (String[]) schemaNamesList.toArray(new String[0]);

        if(debug) {
            out.println("schemaNames:");
            for(int i = 0; i < schemaNames.length; i++) {
                out.println(
                    new StringBuffer()
                    .append("    ")
                    .append(schemaNames[i])
                    .toString()
                );
            }
            out.println();
        }
    }

    /**
     * Only checks the file; its contents are read later by holdingLevelRequest.
     */
    private boolean existHolding(String holdingID) {
        File file = new File(
            new StringBuffer()
            .append("/pdn/config/holdings/")
            .append(holdingID)
            .append(".empresas")
            .toString()
        );
        if(!file.exists() || !file.isFile() || !file.canRead()) {
            return false;
        }
        return true;
    }

    /**
     * Generates the documents of one entity. It merges the entity's optional pattern file over the
     * defaults, runs the entity process lines for this type, and renames the PDFs in the entity's
     * document directory.
     */
    private void entityLevelRequest() throws IOException {
        String entityTypeDirName = (String) entityTypes.get(entityType);
        // Type inp uses a single shared directory without the entity name; every other type uses
        // the type's directory name followed by the entity name.
        String docsDirName = entityType.equals("inp")
            ? "/pdn/docs/entidades/inp"
            : new StringBuffer()
              .append("/pdn/docs/entidades/")
              .append(entityTypeDirName)
              .append("/")
              .append(entityName)
              .toString();

        /*
         * Cargar patrones específicos de este nivel. Si no están
         * definidos se asume tal situación.
         */
        try {
            selectedLevelDocTypePatterns = loadPatternsFile(
                 new StringBuffer()
                 .append("/pdn/config/entidades/")
                 .append(entityTypeDirName)
                 .append("/")
                 .append(entityName)
                 .append(".patrones")
                 .toString()
            );
        } catch(PropertiesLoaderException e) {
            Throwable cause = e.getCause();
            // Only a missing file means there are no custom patterns; an unknown document type or
            // a bad pattern in an existing file becomes an IOException, and execute returns 3.
            if(cause instanceof FileNotFoundException) {
                // no hay archivos personalizados para esta entidad
                selectedLevelDocTypePatterns = new Properties();
            } else {
                throw new IOException(
                    new StringBuffer()
                    .append("Cannot load patterns for entity '")
                    .append(entityType)
                    .append("/")
                    .append(entityName)
                    .append("'")
                    .toString()
                );
            }
        }

        // Defaults go in first, so entries from the level file overwrite them for the same
        // document type.
        finalDocTypePatterns = new Properties();
        finalDocTypePatterns.putAll(defaultDocTypePatterns);
        finalDocTypePatterns.putAll(selectedLevelDocTypePatterns);
        if(debug) {
            out.println("========= Entity Level Patterns =============");
            for(Iterator iterator = finalDocTypePatterns.keySet().iterator();
                iterator.hasNext();) {
                String docTypeName = (String) iterator.next();
                Pattern pattern = (Pattern) finalDocTypePatterns.get(docTypeName);
                out.println(
                    new StringBuffer()
                    .append(docTypeName)
                    .append(" ")
                    .append(pattern)
                    .toString()
                );
            }
            out.println("=============================================");
            out.println();
        }

        // Lines are kept in file order and run in that order; getLines has already dropped blank
        // lines and lines starting with #.
        List processes = getProcesses("/pdn/config/entidades/procesos.config");

        if(debug) {
            out.println("========= Entity Level Processes ============");
            for(int i = 0; i < processes.size(); i++) {
                out.println(processes.get(i));
            }
            out.println("=============================================");
            out.println();
        }

        // Cleanup runs only after patterns and processes have loaded, so a configuration error
        // leaves the previous documents in place.
        cleanup(docsDirName);
        out.println("Generating documents ...");

        for(int i = 0; i < processes.size(); i++) {
            String process = (String) processes.get(i);
            String[] parts = process.split("::");
            // Entity lines must have the form type::command; a line without :: or with more than
            // one is skipped, as is any line for another type.
            if(parts.length != 2) continue; // comando inválido
            if(!parts[0].equals(entityType)) {
                continue; // no corresponde al tipo de entidad pedida
            }
            process = parts[1];
            // <<ENTIDAD>>, <<PERIODO>> and <<CIERRE>> are replaced first. <<SCHEMA>> is left for
            // last because it fans out into one run per schema.
            process = process.replaceAll("<<ENTIDAD>>", entityName);
            process = process.replaceAll("<<PERIODO>>", period);
            process = process.replaceAll("<<CIERRE>>", close);
            // With schemas PW1009C001 and PW1009C003, a command containing <<SCHEMA>> runs twice,
            // oldest schema first; without the placeholder it runs once.
            if(process.indexOf("<<SCHEMA>>") != -1) {
                for(int j = 0; j < schemaNames.length; j++) {
                    String schemaProcess =
                        process.replaceAll("<<SCHEMA>>", schemaNames[j]);
                    execute(schemaProcess);
                }
            } else {
                execute(process);
            }
        }

        // Renaming starts only after every process has been run, so it sees all generated PDFs.
        adaptDocumentFileNames(docsDirName);
    }

    /**
     * Generates the documents of one enterprise (rut). Lines tied to an entity type fan out over
     * every entity of that type, and every other line runs once, each with the enterprise
     * placeholders filled in.
     */
    private void enterpriseLevelRequest()
        throws IOException {
        String docsDirName = new StringBuffer()
                             .append("/pdn/docs/empresas/")
                             .append(rut)
                             .toString();

        /*
         * Cargar patrones específicos de este nivel. Si no están
         * definidos se asume tal situación.
         */
        try {
            selectedLevelDocTypePatterns = loadPatternsFile(
                 new StringBuffer()
                 .append("/pdn/config/empresas/")
                 .append(rut)
                 .append(".patrones")
                 .toString()
            );
        } catch(PropertiesLoaderException e) {
            Throwable cause = e.getCause();
            if(cause instanceof FileNotFoundException) {
                // no hay archivos personalizados para esta empresa
                selectedLevelDocTypePatterns = new Properties();
            } else {
                throw new IOException(
                    new StringBuffer()
                    .append("Cannot load patterns for enterprise '")
                    .append(rut)
                    .append("'")
                    .toString()
                );
            }
        }

        finalDocTypePatterns = new Properties();
        finalDocTypePatterns.putAll(defaultDocTypePatterns);
        finalDocTypePatterns.putAll(selectedLevelDocTypePatterns);
        if(debug) {
            out.println("======== Enterprise Level Patterns ==========");
            for(Iterator iterator = finalDocTypePatterns.keySet().iterator();
                iterator.hasNext();) {
                String docTypeName = (String) iterator.next();
                Pattern pattern = (Pattern) finalDocTypePatterns.get(docTypeName);
                out.println(
                    new StringBuffer()
                    .append(docTypeName)
                    .append(" ")
                    .append(pattern)
                    .toString()
                );
            }
            out.println("=============================================");
            out.println();
        }

        List processes = getProcesses("/pdn/config/empresas/procesos.config");

        if(debug) {
            out.println("======= Enterprise Level Processes ==========");
            for(int i = 0; i < processes.size(); i++) {
                out.println(processes.get(i));
            }
            out.println("=============================================");
            out.println();
        }

        cleanup(docsDirName);
        out.println("Generating documents ...");

        for(int i = 0; i < processes.size(); i++) {
            String process = (String) processes.get(i);
            String[] parts = process.split("::");
            // Two-part lines name an entity type. A line that does not split into exactly two
            // parts is treated as generic, and only its text before the first :: is used.
            if(parts.length == 2) {
                // proceso afecto a todas las entidades de un
                // tipo de entidad especificado
                String entityType = parts[0];
                process = parts[1];
                process = process.replaceAll("<<EMPRESA>>", rut);
                process = process.replaceAll("<<PERIODO>>", period);
                process = process.replaceAll("<<CIERRE>>", close);
                /*
                 * ordena por nombre de entidad, para el tipo de entidad
                 * considerado
                 */
                Map entityNames =
                    new TreeMap((Properties) this.entityNames.get(entityType));
                // Copying into a TreeMap sorts the entity names, so runs follow alphabetical order
                // rather than Properties hash order. The local entityType and entityNames shadow
                // the fields of the same name.
                for(Iterator iterator= entityNames.keySet().iterator();
                    iterator.hasNext();) {
                    String entityName = (String) iterator.next();
                    String entityProcess =
                        process.replaceAll("<<ENTIDAD>>", entityName);
                    // Each entity's command fans out again over the period's schemas when it
                    // contains <<SCHEMA>>.
                    if(entityProcess.indexOf("<<SCHEMA>>") != -1) {
                        for(int j = 0; j < schemaNames.length; j++) {
                            String schemaProcess =
                                entityProcess.replaceAll("<<SCHEMA>>", schemaNames[j]);
                            execute(schemaProcess);
                        }
                    } else {
                        execute(entityProcess);
                    }
                }
            }
            else {
                // proceso generico, no afecto a entidades
                process = parts[0];
                // Generic lines receive the same enterprise, period and close values but never an
                // entity name.
                process = process.replaceAll("<<EMPRESA>>", rut);
                process = process.replaceAll("<<PERIODO>>", period);
                process = process.replaceAll("<<CIERRE>>", close);
                if(process.indexOf("<<SCHEMA>>") != -1) {
                    for(int j = 0; j < schemaNames.length; j++) {
                        String schemaProcess =
                            process.replaceAll("<<SCHEMA>>", schemaNames[j]);
                        execute(schemaProcess);
                    }
                } else {
                    execute(process);
                }
            }
        }

        adaptDocumentFileNames(docsDirName);
    }

    /**
     * Generates the documents of a holding. Every process line is run for each enterprise in the
     * holding's .empresas file, and entity-typed lines also run for each entity of their type.
     */
    private void holdingLevelRequest() throws IOException {
        String docsDirName =
            new StringBuffer()
            .append("/pdn/docs/holdings/")
            .append(holdingID)
            .toString();

        /*
         * Cargar patrones específicos de este nivel. Si no están
         * definidos se asume tal situación.
         */
        try {
            selectedLevelDocTypePatterns = loadPatternsFile(
                 new StringBuffer()
                 .append("/pdn/config/holdings/")
                 .append(holdingID)
                 .append(".patrones")
                 .toString()
            );
        } catch(PropertiesLoaderException e) {
            Throwable cause = e.getCause();
            if(cause instanceof FileNotFoundException) {
                // no hay archivos personalizados para este holding
                selectedLevelDocTypePatterns = new Properties();
            } else {
                throw new IOException(
                    new StringBuffer()
                    .append("Cannot load patterns for holding '")
                    .append(holdingID)
                    .append("'")
                    .toString()
                );
            }
        }

        finalDocTypePatterns = new Properties();
        finalDocTypePatterns.putAll(defaultDocTypePatterns);
        finalDocTypePatterns.putAll(selectedLevelDocTypePatterns);
        if(debug) {
            out.println("========= Holding Level Patterns ============");
            for(Iterator iterator = finalDocTypePatterns.keySet().iterator();
                iterator.hasNext();) {
                String docTypeName = (String) iterator.next();
                Pattern pattern = (Pattern) finalDocTypePatterns.get(docTypeName);
                out.println(
                    new StringBuffer()
                    .append(docTypeName)
                    .append(" ")
                    .append(pattern)
                    .toString()
                );
            }
            out.println("=============================================");
            out.println();
        }

        List processes = getProcesses("/pdn/config/holdings/procesos.config");

        if(debug) {
            out.println("========== Holding Level Processes ==========");
            for(int i = 0; i < processes.size(); i++) {
                out.println(processes.get(i));
            }
            out.println("=============================================");
            out.println();
        }

        // The .empresas file lists one rut per non-blank line that does not start with #.
        List enterprises =
            getEnterprises(
                new StringBuffer()
                .append("/pdn/config/holdings/")
                .append(holdingID)
                .append(".empresas")
                .toString()
            );
        // An empty list aborts before cleanup, so existing documents are kept.
        if(enterprises.size() == 0) {
            throw new IOException(
                new StringBuffer()
                .append("Holding '")
                .append(holdingID)
                .append("' is empty")
                .toString()
            );
        }

        cleanup(docsDirName);
        out.println("Generating documents ...");

        for(int i = 0; i < processes.size(); i++) {
            String process = (String) processes.get(i);
            String[] parts = process.split("::");
            if(parts.length == 2) {
                // proceso afecto a todas las entidades de un
                // tipo de entidad especificado
                String entityType = parts[0];
                process = parts[1];
                // Holding lines can use <<HOLDING>>; <<EMPRESA>> is filled per enterprise further
                // in.
                process = process.replaceAll("<<HOLDING>>", holdingID);
                process = process.replaceAll("<<PERIODO>>", period);
                process = process.replaceAll("<<CIERRE>>", close);
                /*
                 * ordena por nombre de entidad, para el tipo de entidad
                 * considerado
                 */
                Map entityNames =
                    new TreeMap((Properties) this.entityNames.get(entityType));
                for(Iterator iterator= entityNames.keySet().iterator();
                    iterator.hasNext();) {
                    String entityName = (String) iterator.next();
                    String entityProcess =
                        process.replaceAll("<<ENTIDAD>>", entityName);
                    // Runs nest by entity, then enterprise, then schema: with 2 entities, 3
                    // enterprises and 2 schemas, a <<SCHEMA>> line executes 2 × 3 × 2 = 12 times.
                    for(int j = 0; j < enterprises.size(); j++) {
                        String rut = (String) enterprises.get(j);
                        String enterpriseProcess =
                            entityProcess.replaceAll("<<EMPRESA>>", rut);
                        if(enterpriseProcess.indexOf("<<SCHEMA>>") != -1) {
                            for(int k = 0; k < schemaNames.length; k++) {
                                String schemaProcess =
                                    enterpriseProcess.replaceAll("<<SCHEMA>>", schemaNames[k]);
                                execute(schemaProcess);
                            }
                        } else {
                            execute(enterpriseProcess);
                        }
                    }
                }
            }
            else {
                // proceso generico, no afecto a entidades
                process = parts[0];
                process = process.replaceAll("<<HOLDING>>", holdingID);
                process = process.replaceAll("<<PERIODO>>", period);
                process = process.replaceAll("<<CIERRE>>", close);
                // Generic holding lines still fan out over every enterprise of the holding, so
                // <<EMPRESA>> is filled in for each one.
                for(int j = 0; j < enterprises.size(); j++) {
                    String rut = (String) enterprises.get(j);
                    String enterpriseProcess =
                        process.replaceAll("<<EMPRESA>>", rut);
                    if(enterpriseProcess.indexOf("<<SCHEMA>>") != -1) {
                        for(int k = 0; k < schemaNames.length; k++) {
                            String schemaProcess =
                                enterpriseProcess.replaceAll("<<SCHEMA>>", schemaNames[k]);
                            execute(schemaProcess);
                        }
                    } else {
                        execute(enterpriseProcess);
                    }
                }
            }
        }

        // The renaming pass sees the output of every enterprise, because all of them share the
        // holding's directory.
        adaptDocumentFileNames(docsDirName);
    }

    /**
     * Does nothing unless the clean argument was given; otherwise the directory is handed to
     * DirectoryCleaner.renameAndCleanup before any process runs.
     */
    private void cleanup(String dirName) {
        if(clean) {
            if(debug) {
                out.println(
                    new StringBuffer()
                    .append("Cleaning directory '")
                    .append(dirName)
                    .append("' ...")
                    .toString()
                );
            }
            DirectoryCleaner.renameAndCleanup(dirName);
        }
    }

    /**
     * The command is echoed through the shell before it runs, so the output shows each command
     * ahead of its own output. Any exception is swallowed, so a failing process neither stops the
     * remaining ones nor changes the exit code.
     */
    private void execute(String cmd) {
        try {
            shell.execute(
                new StringBuffer()
                .append("echo ")
                .append(cmd)
                .toString()
            );
            shell.execute(cmd);
        } catch(Exception e) {
            // ignore
        }
    }

    /**
     * getProcesses and getEnterprises both return the file's significant lines; a missing file
     * surfaces as FileNotFoundException, which is an IOException.
     */
    private List getProcesses(String fileName) throws IOException {
        return getLines(fileName);
    }

    private List getEnterprises(String fileName) throws IOException {
        return getLines(fileName);
    }

    /**
     * Lines are kept untrimmed. A line is dropped when it is blank after trimming or has # in the
     * first column, so an indented # line is kept.
     */
    private List getLines(String fileName) throws IOException {
        List lines = new ArrayList();
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        try {
            String line;
            while((line = reader.readLine()) != null) {
                if(line.trim().equals("")) continue; // ignorar línea en blanco
                if(line.startsWith("#")) continue; // ignorar línea de comentario (#)
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    private static String[] getMetaData(String keywords) {
        // Drops the first 11 characters and the last one, then splits on colons. For a line such
        // as "/Keywords (T:X:A/B)" the result is T, X and A/B.
        return keywords.substring(11, keywords.length()-1).split(":");
    }

    /**
     * Returns the first line that starts with /Keywords, or null when none is found. The PDF is
     * read as text with a 128 KB buffer, and the reader is closed on every path.
     */
    private static String getKeywords(String fileName)
        throws IOException {
        BufferedReader reader =
            new BufferedReader(new FileReader(fileName), 128 * 1024);
        try {
            String line;
            while((line = reader.readLine()) != null) {
                if(line.startsWith("/Keywords")) {
                    return line;
                }
            }
        } finally {
            reader.close();
        }
        return null;
    }

    /**
     * Renames each PDF found through Directory under docsDirName according to its document type's
     * Pattern, inside the file's own directory. Subdirectories named by the pattern are created
     * when missing. Files without /Keywords, or whose index does not expand, are skipped, while an
     * unknown document type throws IOException.
     */
    private void adaptDocumentFileNames(String docsDirName)
        throws IOException {
        out.println("Renaming documents ...");
        // A level whose processes produced nothing may have no directory; that counts as success
        // with zero documents.
        if(!new File(docsDirName).isDirectory()) {
            /*
             * El directorio del cual se obtiene la lista de
             * documentos no existe. No se hace nada.
             */
            return;
        }
        FilenameFilter pdfFileNameFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Only the exact suffixes .pdf and .PDF are accepted; mixed case such as .Pdf is
                // not.
                if(!name.endsWith(".pdf") && !name.endsWith(".PDF")) {
                    return false;
                }
                return true;
            }
        };
        String dirSeparator = System.getProperty("file.separator");
        Directory directory = new Directory(docsDirName);
        File[] files =
            directory.getEntries(true, false, pdfFileNameFilter);
        if(files == null) {
            return;
        }
        for(int j = 0; j < files.length; j++) {
            File file = files[j];
            String pathName = file.getPath();
            String keywords = getKeywords(pathName);
            if(keywords == null) {
                // documento sin línea /Keywords, se debe ignorar
                continue;
            }
            // tokens[0] selects the pattern; tokens[2] holds the index components separated by /,
            // which Pattern.expand fills into the name.
            String[] tokens = getMetaData(keywords);
            String docTypeName = tokens[0];
            String docTypeIndex = tokens[2];
            String[] docTypeIndexComponents = docTypeIndex.split("/");
            Pattern pattern =
                (Pattern) finalDocTypePatterns.get(docTypeName);
            // An unknown document type stops the rest of the pass, so later files keep their
            // generated names.
            if(pattern == null) {
                throw new IOException(
                    new StringBuffer()
                    .append("Unknown document type '")
                    .append(docTypeName)
                    .append("'")
                    .toString()
                );
            }
            // The new name is placed next to the original file. When the separator is at position
            // 0 the prefix is empty, and "." is used instead.
            int index = pathName.lastIndexOf(dirSeparator);
            String docBaseDirName = pathName.substring(0, index);
            if(docBaseDirName.equals("")) {
                docBaseDirName = ".";
            }
            String patternedName = null;
            try {
                patternedName = pattern.expand(docTypeIndexComponents);
            } catch(PatternException e) {
                err.println(
                    new StringBuffer()
                    .append(docTypeName)
                    .append(" ")
                    .append("'")
                    .append(docTypeIndex)
                    .append("': ")
                    .append(e.getMessage())
                    .toString()
                );
                /*
                 * El índice del documento no se pudo expandir con el
                 * patrón. El archivo no se considera, es simplemente
                 * ignorado.
                 */
                continue;
            }
            // A / in the expanded name means a subdirectory relative to the file's directory; it
            // is created when missing, and the file is skipped if a non-directory already has that
            // name or creation fails.
            int newIndex = patternedName.lastIndexOf("/");
            if(newIndex != -1) {
                String newDirName = patternedName.substring(0, newIndex);
                File dir = new File(docBaseDirName + "/" + newDirName);
                if(dir.exists()) {
                    if(!dir.isDirectory()) {
                        err.println(
                            new StringBuffer()
                            .append("Unexpected file '")
                            .append(dir.getPath())
                            .append("'")
                            .toString()
                        );
                        continue;
                    }
                } else {
                    if(!dir.mkdirs()) {
                        err.println(
                            new StringBuffer()
                            .append("Cannot create directory '")
                            .append(dir.getPath())
                            .append("'")
                            .toString()
                        );
                        continue;
                    }
                }
            }
            // genera un nombre de archivo válido
            patternedName = translateFileName(patternedName);
            // translateFileName keeps /, so the subdirectory part still resolves under
            // docBaseDirName, and .pdf is appended because the pattern yields a name without an
            // extension.
            String newPathName =
                new StringBuffer()
                .append(docBaseDirName)
                .append(dirSeparator)
                .append(patternedName)
                .append(".pdf")
                .toString();
            if(debug) {
                out.println(
                    new StringBuffer()
                    .append(docTypeName)
                    .append(" ")
                    .append(docTypeIndex)
                    .append(" ")
                    .append(patternedName)
                    .append(" ")
                    .append(pathName)
                    .append(" --> ")
                    .append(newPathName)
                    .toString()
                );
            }
            File newFile = new File(newPathName);
            // When the first rename fails, the target is deleted and the rename is tried once
            // more, which lets an existing file of that name be replaced; nDocuments counts only
            // successful renames.
            if(!file.renameTo(newFile)) {
                // intentar una vez más
                newFile.delete();
                if(!file.renameTo(newFile)) {
                    err.println(
                        new StringBuffer()
                        .append("Cannot rename '")
                        .append(pathName)
                        .append("' to ")
                        .append("'")
                        .append(newPathName)
                        .append("'")
                        .toString()
                    );
                } else {
                    nDocuments++;
                }
            } else {
                nDocuments++;
            }
        }
    }

    /**
     * Removes \ : * ? < > | and turns each double quote into an apostrophe, leaving / and all
     * other characters as they are. For example, a:b"c becomes ab'c.
     */
    private String translateFileName(String fileName) {
        String translatedFileName = "";
        for(int i = 0; i < fileName.length(); i++) {
            char ch = fileName.charAt(i);
            /*
             * se eliminan los caracteres \ : * ? < > | y las comillas
             * dobles se reemplazan por ' (apóstrofe).
             */
            if("\\:*?<>|".indexOf(ch) != -1) {
                continue;
            }
            if(ch == '\"') {
                ch = '\'';
            }
            // Builds the result one character at a time, appending each kept character to the text
            // so far.
            translatedFileName = new StringBuffer()
                                 .append(translatedFileName)
                                 .append(ch)
                                 .toString();
        }
        return translatedFileName;
    }

    /**
     * Programa principal. Crea un shell y lo ejecuta.
     */

    public static void main(String[] args) throws Exception {
        // Starts an interactive Shell with an empty variable map; pdnDebug and other variables are
        // read from the shell when the command runs.
        Shell shell = new Shell(new HashMap());
        shell.execute();
    }
}
