/*
 * Compiles the weave sources once into class files and keeps their bytes. Each test then loads a
 * fixture's bytes from the test classpath and runs them through ClassTransformer with those weaves
 * and no other classes. EngineTest.newFixture instantiates the transformed class, and the test
 * calls its methods reflectively to check that each weave's call to the original ran it.
 * compileWeaves must run before any woven call, since WEAVES is filled only there.
 */
package com.renrelor.agent.instrumentation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Weave classes, compiled here from src/test/weaves since they share their targets' names, woven
 * into the targets of src/test/java/fixtures.
 */
public class WeaverTest {

    /**
     * Class-file bytes of every compiled weave, shared by all tests and filled once before them.
     */
    private static final List<byte[]> WEAVES = new ArrayList<byte[]>();

    @BeforeClass
    public static void compileWeaves() throws Exception {
        File out = new File("target/weaves");
        out.mkdirs();
        // Compiles for Java 8 against the test classpath; a nonzero compiler result fails the
        // whole class before any test runs.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", out.getPath(), "-cp",
                System.getProperty("java.class.path"), "src/test/weaves/fixtures/Woven.java", "src/test/weaves/fixtures/Named.java"));
        // Every file in the output's fixtures folder is taken as a weave, including any nested
        // classes the compiler wrote there.
        for (File weave : new File(out, "fixtures").listFiles()) {
            WEAVES.add(Files.readAllBytes(weave.toPath()));
        }
    }

    private static Object woven(String className) throws Exception {
        InputStream in = WeaverTest.class.getResourceAsStream("/fixtures/" + className + ".class");
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return EngineTest.newFixture(new ClassTransformer(Collections.<Class<?>>emptyList(), WEAVES).transform(
                WeaverTest.class.getClassLoader(), "fixtures/" + className, null, null, bytes));
    }

    private static Object call(Object object, String method, Object... args) throws Exception {
        // Takes the first public method with that name, inherited ones included, without telling
        // overloads apart, so a called name must be unique on the fixture.
        for (java.lang.reflect.Method m : object.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(object, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void callOriginalRunsTheOriginalWithTheSameArgumentsForVoidPrimitiveAndObjectReturns() throws Exception {
        Object woven = woven("Woven");
        call(woven, "touch");
        assertEquals(11, woven.getClass().getField("calls").get(woven));
        assertEquals(9, call(woven, "twice", 4));
        assertEquals("HELLO YOU", call(woven, "greet", "you"));
    }

    @Test
    public void aScalaObjectWeaveMatchesTheClassOfItsNameWithADollar() throws Exception {
        // Named$ is the class name a Scala object compiles to; the weave compiled from Named.java
        // must still apply to it.
        assertEquals("woven original", call(woven("Named$"), "name"));
    }
}
