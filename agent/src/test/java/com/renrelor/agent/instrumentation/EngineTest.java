/*
 * Runs the ClassTransformer over the compiled fixtures.Fixture with chosen agent classes and loads
 * the result in a throwaway loader. It then checks each kind of instrumentation: an entry handler,
 * a tracer finished on return and on throw, a mixin that adds an interface and field accessors,
 * mappers that call original methods, and a pointcut turned off by config. Handlers append what
 * they see to the shared EVENTS list, and the tests that read it clear it first.
 */
package com.renrelor.agent.instrumentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.config.AgentConfig;
import com.renrelor.agent.config.ConfigService;
import com.renrelor.agent.deps.org.objectweb.asm.Opcodes;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.DefaultTracer;
import com.renrelor.agent.tracers.EntryInvocationHandler;
import com.renrelor.agent.tracers.PointCutInvocationHandler;
import com.renrelor.agent.tracers.Tracer;

import fixtures.Fixture;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {

    /**
     * Internal slash form, as the class matchers and transform's class-name argument take it.
     */
    static final String FIXTURE = "fixtures/Fixture";
    /**
     * A synchronized list shared by the instrumented fixture and the test thread. Each test that
     * reads it clears it first, so it holds only that test's events.
     */
    static final List<Object> EVENTS = Collections.synchronizedList(new ArrayList<Object>());

    @BeforeClass
    public static void config() {
        // Sets class_transformer.disabled_group.enabled to false; DisabledPointCut puts itself in
        // that group.
        ServiceFactory.addService(new ConfigService(new AgentConfig(Collections.singletonMap("class_transformer",
                Collections.singletonMap("disabled_group", Collections.singletonMap("enabled", false))))));
    }

    @com.renrelor.agent.instrumentation.pointcuts.PointCut
    public static class EntryPointCut extends PointCut implements EntryInvocationHandler {
        public EntryPointCut(ClassTransformer transformer) {
            // Matches only add taking two ints and returning an int.
            super(new PointCutConfiguration("entry", null, true), new ExactClassMatcher(FIXTURE), new ExactMethodMatcher("add", "(II)I"));
        }

        /**
         * The pointcut is its own handler, so handleInvocation receives every matched call.
         */
        protected PointCutInvocationHandler getPointCutInvocationHandlerImpl() {
            return this;
        }

        /**
         * Records the method name with its arguments, for example "add[2, 3]", and then the
         * receiver.
         */
        public void handleInvocation(ClassMethodSignature sig, Object object, Object[] args) {
            EVENTS.add(sig.getMethodName() + Arrays.asList(args));
            EVENTS.add(object);
        }
    }

    @com.renrelor.agent.instrumentation.pointcuts.PointCut
    public static class TracingPointCut extends TracerFactoryPointCut {
        public TracingPointCut(ClassTransformer transformer) {
            // Only fail, taking a String and returning a String, is traced.
            super(new PointCutConfiguration("tracing", null, true), new ExactClassMatcher(FIXTURE),
                    new ExactMethodMatcher("fail", "(Ljava/lang/String;)Ljava/lang/String;"));
        }

        public Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object object, Object[] args) {
            return new DefaultTracer(transaction, sig, object, null) {
                // A normal return records the return opcode and the value, for example ARETURN and
                // "42".
                protected void doFinish(int opcode, Object returnValue) {
                    EVENTS.add(opcode);
                    EVENTS.add(returnValue);
                }

                // A throw records only the throwable.
                protected void doFinish(Throwable throwable) {
                    EVENTS.add(throwable);
                }
            };
        }
    }

    @com.renrelor.agent.instrumentation.pointcuts.PointCut
    public static class DisabledPointCut extends TracingPointCut {
        public DisabledPointCut(ClassTransformer transformer) {
            super(transformer);
        }

        /**
         * Moves the pointcut into disabled_group, which the class config turns off, so transform
         * has no pointcut left to apply.
         */
        public PointCutConfiguration getConfiguration() {
            return new PointCutConfiguration("disabled", "disabled_group", true);
        }
    }

    /**
     * Named by dotted class name, unlike the slash form FIXTURE used elsewhere; the cast in the
     * mixin test shows that this form matches too.
     */
    @InterfaceMixin(originalClassName = "fixtures.Fixture")
    public interface Named {
        String getName();

        /**
         * existingField makes this setter write the fixture's own name field, which getName then
         * returns.
         */
        @FieldAccessor(fieldName = "name", existingField = true)
        void _nr_setName(String name);

        /**
         * Without existingField the mixin adds a new field; the test finds it as the volatile
         * _nr_tag.
         */
        @FieldAccessor(fieldName = "tag", volatileAccess = true)
        Object _nr_getTag();

        @FieldAccessor(fieldName = "tag", volatileAccess = true)
        void _nr_setTag(Object tag);
    }

    /**
     * notThere has no counterpart in the fixture, and the test expects the fixture not to
     * implement Missing at all.
     */
    @InterfaceMixin(originalClassName = FIXTURE)
    public interface Missing {
        void notThere();
    }

    /**
     * _nr_add maps to add with no descriptor given, and _nr_name maps to getName with one; the
     * mapper test checks both results.
     */
    @InterfaceMapper(originalInterfaceName = FIXTURE, className = FIXTURE)
    public interface Mapped {
        @MethodMapper(originalMethodName = "add", invokeInterface = false)
        int _nr_add(int a, int b);

        @MethodMapper(originalMethodName = "getName", originalDescriptor = "()Ljava/lang/String;", invokeInterface = false)
        Object _nr_name();
    }

    /**
     * Maps through the fixtures/Greeter interface rather than the class, with invokeInterface left
     * at its default; greet("you") gives "hello you".
     */
    @InterfaceMapper(originalInterfaceName = "fixtures/Greeter")
    public interface GreeterExtension {
        @MethodMapper(originalMethodName = "greet")
        String _nr_greet(String who);
    }

    @InterfaceMapper(originalInterfaceName = FIXTURE, className = FIXTURE)
    public interface MappedMissing {
        /**
         * gone()V does not exist on the fixture, so the test expects MappedMissing to be left off
         * while the other mappers still apply.
         */
        @MethodMapper(originalMethodName = "gone", originalDescriptor = "()V", invokeInterface = false)
        void _nr_gone();
    }

    /**
     * Returns the transformed bytes, or null when the transformer leaves the class unchanged,
     * which the disabled test asserts.
     */
    private static byte[] transform(Class<?>... agentClasses) throws Exception {
        InputStream in = Fixture.class.getResourceAsStream("Fixture.class");
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return new ClassTransformer(Arrays.<Class<?>>asList(agentClasses)).transform(Fixture.class.getClassLoader(), FIXTURE, null,
                null, bytes);
    }

    /**
     * Defines the bytes in a fresh child loader, keeping the transformed class apart from the
     * Fixture the test's loader already holds. Passing null as the name makes defineClass take it
     * from the bytes. The fixture must have a public no-argument constructor.
     */
    static Object newFixture(byte[] bytes) throws Exception {
        return new ClassLoader(EngineTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(null, bytes, 0, bytes.length);
            }
        }.define().getConstructor().newInstance();
    }

    @Test
    public void anEntryHandlerSeesThisAndTheArguments() throws Exception {
        EVENTS.clear();
        Object fixture = newFixture(transform(EntryPointCut.class));
        // add(2, 3) still returns 5, so the entry handler leaves the result alone.
        assertEquals(5, fixture.getClass().getMethod("add", int.class, int.class).invoke(fixture, 2, 3));
        assertEquals(Arrays.asList("add[2, 3]", fixture), EVENTS);
    }

    @Test
    public void aTracerIsFinishedOnReturnAndOnThrowAndTheThrowGoesOn() throws Exception {
        EVENTS.clear();
        Object fixture = newFixture(transform(TracingPointCut.class));
        // Called with "42", fail returns normally.
        assertEquals("42", fixture.getClass().getMethod("fail", String.class).invoke(fixture, "42"));
        assertEquals(Arrays.asList(Opcodes.ARETURN, "42"), EVENTS);
        EVENTS.clear();
        try {
            // Called with "boom", fail throws. Reflection wraps the exception in
            // InvocationTargetException, and the tracer recorded that same throwable. If no
            // exception arrives, the error below is thrown.
            fixture.getClass().getMethod("fail", String.class).invoke(fixture, "boom");
        } catch (InvocationTargetException e) {
            assertEquals("boom", e.getCause().getMessage());
            assertEquals(Arrays.asList(e.getCause()), EVENTS);
            return;
        }
        throw new AssertionError("the throw did not reach the caller");
    }

    @Test
    public void aMixinAddsItsInterfaceAndAccessorsOfAnExistingAndANewField() throws Exception {
        Object fixture = newFixture(transform(Named.class, Missing.class));
        // Missing is rejected as a whole, while Named still applies to the same class.
        assertFalse(fixture instanceof Missing);
        Named named = (Named) fixture;
        named._nr_setName("renamed");
        assertEquals("renamed", named.getName());
        assertNull(named._nr_getTag());
        named._nr_setTag(this);
        assertSame(this, named._nr_getTag());
        // The new field's name is _nr_ plus fieldName, and volatileAccess makes it volatile.
        assertTrue(java.lang.reflect.Modifier.isVolatile(fixture.getClass().getDeclaredField("_nr_tag").getModifiers()));
    }

    @Test
    public void aMapperCallsTheOriginalWithAndWithoutADescriptorAndIsSkippedWhenOneIsMissing() throws Exception {
        Object fixture = newFixture(transform(Mapped.class, GreeterExtension.class, MappedMissing.class));
        assertEquals(7, ((Mapped) fixture)._nr_add(3, 4));
        assertEquals("fixture", ((Mapped) fixture)._nr_name());
        assertEquals("hello you", ((GreeterExtension) fixture)._nr_greet("you"));
        // The fixture has no gone()V, so MappedMissing is skipped, while Mapped and
        // GreeterExtension on the same fixture still work.
        assertFalse(fixture instanceof MappedMissing);
    }

    @Test
    public void aDisabledPointCutLeavesTheClassAsItWas() throws Exception {
        assertNull(transform(DisabledPointCut.class));
    }
}
