/*
 * Runs PDNShellCommand requests end to end against files under /pdn and checks their exit codes,
 * messages and document paths. Before all tests, install copies the configuration and stubs into
 * /pdn through a Shell and creates the schemas. Each test then gets a new Shell with no variables.
 * The run helper splits a request on single spaces, sends out and err to fresh buffers and returns
 * the exit code. Usage errors give 1, and unknown names or missing schemas give 2.
 */
package cl.solnoria.pdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cl.solnoria.core.util.JDBCUtils;
import cl.solnoria.core.util.shell.Shell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the requests on the example configuration installed under /pdn, as
 * the README installs it, with the stand-in document generator.
 */
public class PDNShellCommandTest {

    private Shell shell;
    private ByteArrayOutputStream out;
    private ByteArrayOutputStream err;

    @BeforeClass
    public static void install() throws Exception {
        Shell shell = new Shell(new HashMap());
        // Removing earlier copies and documents makes every run start from the same files. The
        // codes of rm and mkdir are not checked.
        shell.execute("rm -rf /pdn/config /pdn/stubs /pdn/docs");
        shell.execute("mkdir -p /pdn");
        // Both paths are relative to the working directory. A nonzero code stops the tests here.
        assertEquals(0, shell.execute("cp -r pdn/config stubs /pdn"));
        // The schemas are made through the data source named by PDNShellCommand.DATA_SOURCE_NAME.
        Connection connection =
            JDBCUtils.getDataSource(PDNShellCommand.DATA_SOURCE_NAME).getConnection();
        try {
            // Names follow the form seen in the expected paths: period 201009 with close 003 gives
            // PW1009C003. IF NOT EXISTS lets a rerun on the same database succeed.
            String[] schemaNames = {"PW1009C001", "PW1009C003", "PW1010C001"};
            for(int i = 0; i < schemaNames.length; i++) {
                connection.createStatement().execute("CREATE SCHEMA IF NOT EXISTS " + schemaNames[i]);
            }
        } finally {
            connection.close();
        }
    }

    @Before
    public void newShell() {
        shell = new Shell(new HashMap());
    }

    /**
     * New buffers on every call mean that out and err hold only the last request. A double space
     * would give an empty argument.
     */
    private int run(String commandLine) {
        out = new ByteArrayOutputStream();
        err = new ByteArrayOutputStream();
        return new PDNShellCommand().execute(
            shell, commandLine.split(" "), System.in, new PrintStream(out, true), new PrintStream(err, true));
    }

    private static boolean exists(String pathName) {
        return new File(pathName).isFile();
    }

    /**
     * File.list has no fixed order, so the names are sorted before being printed as "[a, b]".
     */
    private static String list(String dirName) {
        String[] names = new File(dirName).list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    @Test
    public void entityRequestRenamesWithTheEntityPatterns() {
        assertEquals(0, run("entidad isapre vidasana 201009 003 clean"));
        assertTrue(out.toString().contains("1 documents processed in "));
        // vidasana.patrones overrides the default "schema/entidad"
        assertTrue(exists("/pdn/docs/entidades/isapres/vidasana/vidasana_PW1009C003.pdf"));
        // Here the schema becomes a folder and the entity the file name.
        assertEquals(0, run("entidad isapre saludtotal 201009 003 clean"));
        assertTrue(exists("/pdn/docs/entidades/isapres/saludtotal/PW1009C003/saludtotal.pdf"));
        // Documents of type inp land directly under entidades/inp, with no folder per entity as
        // isapre has.
        assertEquals(0, run("entidad inp pensiones 201009 003 clean"));
        assertTrue(exists("/pdn/docs/entidades/inp/PW1009C003/pensiones.pdf"));
    }

    @Test
    public void enterpriseRequestRunsTypeAndGenericProcesses() {
        // One rut gives three documents: two named after isapre entities, in a folder named after
        // the rut, and one beside that folder.
        assertEquals(0, run("empresa 12345678 201009 003 clean"));
        assertTrue(out.toString().contains("3 documents processed in "));
        assertTrue(exists("/pdn/docs/empresas/12345678/12345678/vidasana_PW1009C003.pdf"));
        assertTrue(exists("/pdn/docs/empresas/12345678/12345678/saludtotal_PW1009C003.pdf"));
        assertTrue(exists("/pdn/docs/empresas/12345678/12345678_PW1009C003.pdf"));
    }

    @Test
    public void holdingRequestRunsForEachEnterprise() {
        // The six documents span the enterprises of holding norte, which include 12345678 and
        // 76543210-K.
        assertEquals(0, run("holding norte 201009 003 clean"));
        assertTrue(out.toString().contains("6 documents processed in "));
        assertTrue(exists("/pdn/docs/holdings/norte/12345678/pensiones_PW1009C003.pdf"));
        assertTrue(exists("/pdn/docs/holdings/norte/76543210-K/accidentes_PW1009C003.pdf"));
        assertTrue(exists("/pdn/docs/holdings/norte/76543210-K_PW1009C003.pdf"));
    }

    @Test
    public void usageErrorsGiveOne() {
        // Each request breaks one rule: no clean flag, a five-digit period, a one-digit close, a
        // missing entity name, or an unknown request kind. Only the last request's err is checked,
        // because run replaces the buffers.
        assertEquals(1, run("empresa 12345678 201009 003"));
        assertEquals(1, run("empresa 12345678 20109 003 clean"));
        assertEquals(1, run("empresa 12345678 201009 3 clean"));
        assertEquals(1, run("entidad isapre 201009 003 clean"));
        assertEquals(1, run("sucursal 12345678 201009 003 clean"));
        assertTrue(err.toString().startsWith("Usage:"));
    }

    @Test
    public void unknownNamesAndMissingSchemasGiveTwo() {
        assertEquals(2, run("entidad afp vidasana 201009 003 clean"));
        assertEquals("Unknown entity type 'afp'", err.toString().trim());
        // vidasana is a known isapre from the earlier tests but is not under inp.
        assertEquals(2, run("entidad inp vidasana 201009 003 clean"));
        assertEquals("Unknown entity 'vidasana' for entity type 'inp'", err.toString().trim());
        assertEquals(2, run("empresa 12345678-X 201009 003 clean"));
        assertEquals("Invalid rut '12345678-X'", err.toString().trim());
        assertEquals(2, run("holding sur 201009 003 clean"));
        assertEquals("Unknown holding 'sur'", err.toString().trim());
        // install creates no schema for period 201011.
        assertEquals(2, run("empresa 12345678 201011 000 clean"));
        assertEquals("Cannot load schema names", err.toString().trim());
    }

    @Test
    public void closeZeroTakesEveryCloseOfThePeriod() {
        // Close 000 takes both PW1009C001 and PW1009C003. PW1010C001 belongs to another period and
        // is left out.
        assertEquals(0, run("entidad isapre saludtotal 201009 000 clean"));
        assertEquals("[PW1009C001, PW1009C003]", list("/pdn/docs/entidades/isapres/saludtotal"));
        // clean empties the folder first, so only the close-001 folder remains.
        assertEquals(0, run("entidad isapre saludtotal 201009 001 clean"));
        assertEquals("[PW1009C001]", list("/pdn/docs/entidades/isapres/saludtotal"));
    }

    @Test
    public void cleanEmptiesNocleanKeepsAndMisfitIndexesAreSkipped() throws Exception {
        String docsDirName = "/pdn/docs/entidades/isapres/vidasana";
        assertEquals(0, run("entidad isapre vidasana 201009 003 clean"));
        // Two more documents are generated into the folder, with index values vidasana/PW1008C003
        // and vidasana.
        shell.execute("sh /pdn/stubs/generador.sh " + docsDirName + " CARTOLA vidasana/PW1008C003");
        shell.execute("sh /pdn/stubs/generador.sh " + docsDirName + " CARTOLA vidasana");

        // noclean keeps the earlier document, and the code stays 0 although one index is skipped.
        // That one keeps its generated name CARTOLA-vidasana.pdf.
        assertEquals(0, run("entidad isapre vidasana 201009 003 noclean"));
        assertEquals("CARTOLA 'vidasana': Too few components", err.toString().trim());
        assertTrue(exists(docsDirName + "/vidasana_PW1008C003.pdf"));
        assertTrue(exists(docsDirName + "/vidasana_PW1009C003.pdf"));
        assertTrue(exists(docsDirName + "/CARTOLA-vidasana.pdf"));

        // clean empties the folder first, so only this run's document remains.
        assertEquals(0, run("entidad isapre vidasana 201009 003 clean"));
        assertEquals("[vidasana_PW1009C003.pdf]", list(docsDirName));
    }

    @Test
    public void debugOutputOnlyWhenPdnDebugIsTrue() throws Exception {
        assertEquals(0, run("entidad isapre vidasana 201009 003 clean"));
        assertFalse(out.toString().contains("schemaNames:"));
        // The variable is set on the same Shell that run passes to the command. Only after that
        // does the debug listing appear.
        shell.execute("set pdnDebug true");
        assertEquals(0, run("entidad isapre vidasana 201009 003 clean"));
        assertTrue(out.toString().contains("schemaNames:\n    PW1009C003\n"));
        assertTrue(out.toString().contains("========= Entity Level Patterns"));
        assertTrue(out.toString().contains(" --> /pdn/docs/entidades/isapres/vidasana/vidasana_PW1009C003.pdf"));
    }
}
