/*
 * Checks that Pattern builds specs from the known tokens joined by '/' or '_' and expands them by
 * putting each component in its token's place. It also checks that unknown tokens, too many tokens
 * and too few components are reported with exact messages.
 */
package cl.solnoria.pdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PatternTest {

    /**
     * Components passed to expand follow this order: the first fills entidad, the second empresa
     * and the third schema.
     */
    private static final String[] TOKENS = {"entidad", "empresa", "schema"};

    @Test
    public void expandsSpecWithBothSeparators() throws PatternException {
        // empresa takes "12345678", entidad takes "vidasana" and schema takes "PW1009C003", while
        // both separators are kept as written.
        Pattern pattern = new Pattern(TOKENS, "empresa/entidad_schema");
        assertEquals(
            "12345678/vidasana_PW1009C003",
            pattern.expand(new String[] {"vidasana", "12345678", "PW1009C003"})
        );
    }

    @Test
    public void reportsUnknownTokensTooManyTokensAndTooFewComponents() throws PatternException {
        assertPatternError("Unknown token 'rut'", "rut_schema");
        assertPatternError("Unknown token 'rut'", "schema/rut");
        // Both specs list more tokens than the three in TOKENS and give the same message.
        assertPatternError("Too many tokens", "entidad_empresa_schema_entidad");
        assertPatternError("Too many tokens", "entidad_empresa_schema_entidad_empresa");
        try {
            // Construction succeeds. expand fails because schema stands for the third component
            // and only two are given.
            new Pattern(TOKENS, "schema/entidad").expand(new String[] {"vidasana", "12345678"});
            fail();
        } catch(PatternException e) {
            assertEquals("Too few components", e.getMessage());
        }
    }

    /**
     * Fails with the spec as the message when construction succeeds.
     */
    private static void assertPatternError(String message, String spec) {
        try {
            new Pattern(TOKENS, spec);
            fail(spec);
        } catch(PatternException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
