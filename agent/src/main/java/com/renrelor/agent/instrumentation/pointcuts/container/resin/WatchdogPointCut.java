/*
 * Hooks the constructors of the Resin watchdog classes so that the server JVM the watchdog
 * launches starts with the same agent switch as this JVM. When the tracer is created, getTracer
 * reads this JVM's start-up options through the platform MBean server and keeps the ones that
 * match. If that read fails or nothing matches, it returns no tracer. The returned tracer acts on
 * method exit, after the constructor has finished. It then pushes each kept option into the
 * watchdog's configuration by reflection, once as a JVM argument and once as a watchdog argument.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.resin;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.MethodExitTracer;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.util.Invoker;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.ObjectName;

@PointCut
public class WatchdogPointCut extends TracerFactoryPointCut
{

    /**
     * When the matched constructor has this ClusterConfig descriptor, the watchdog object is used
     * as its own configuration, and -Dmmtrix options are copied as well.
     */
    private static final String V3_1_0_CONSTRUCTOR_DESC = "(Lcom/caucho/boot/ClusterConfig;)V";

    public WatchdogPointCut(ClassTransformer classTransformer) {
        // Either class name is accepted with any of the three constructor descriptors; the
        // descriptor actually hit is checked again in getTracer.
        super(WatchdogPointCut.class, ExactClassMatcher.or(new String[] { "com/caucho/boot/Watchdog", "com/caucho/boot/ResinWatchdog" }), new ExactMethodMatcher("<init>", new String[] { "(Lcom/caucho/boot/WatchdogConfig;)V", "(Ljava/lang/String;Lcom/caucho/boot/WatchdogArgs;)V", V3_1_0_CONSTRUCTOR_DESC }));
    }

    public Tracer getTracer(final Transaction transaction, final ClassMethodSignature sig, final Object watchdog, final Object[] args) {
        final List<String> argsList = new ArrayList<String>();
        final boolean oldVersion = V3_1_0_CONSTRUCTOR_DESC.equals(sig.getMethodDesc());
        final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        try {
            final ObjectName name = new ObjectName("java.lang:type=Runtime");
            // The Runtime MXBean's InputArguments attribute lists the options given to this JVM
            // itself, not the arguments passed to main.
            final String[] jvmArgs = (String[])mbeanServer.getAttribute(name, "InputArguments");
            if (jvmArgs != null) {
                Agent.LOG.finer("Java args: " + Arrays.asList(jvmArgs));
                for (final String arg : jvmArgs) {
                    // Only a -javaagent switch ending in renrelor.jar is copied; -Dmmtrix system
                    // properties are copied only when oldVersion is set.
                    if ((arg.startsWith("-javaagent") && arg.endsWith("renrelor.jar")) || (oldVersion && arg.startsWith("-Dmmtrix"))) {
                        argsList.add(arg);
                    }
                }
                Agent.LOG.finer("Renrelor args: " + argsList);
            }
        }
        catch (Exception e) {
            Agent.LOG.log(Level.FINER, "An error occurred extracting the renrelor javaagent switch", e);
            // Returning null means no tracer, so the constructor runs without any arguments being
            // forwarded.
            return null;
        }
        // Example: a JVM started only with -Xmx512m leaves the list empty, so a severe message is
        // logged and the hook does nothing.
        if (argsList.isEmpty()) {
            Agent.LOG.severe("Unable to pick up the renrelor javaagent switch for the Resin Watchdog");
            return null;
        }
        return new MethodExitTracer(sig, transaction) {
            @Override
            protected void doFinish(final int opcode, final Object returnValue) {
                try {
                    // doFinish runs after the constructor returns, so getConfig is called on a
                    // fully built watchdog; on the older constructor the watchdog itself takes the
                    // arguments.
                    final Object watchdogConfig = oldVersion ? watchdog : Invoker.invoke(watchdog, watchdog.getClass(), "getConfig", new Object[0]);
                    for (final String arg : argsList) {
                        final Class<?> configClass = watchdogConfig.getClass();
                        Invoker.invoke(watchdogConfig, configClass, "addJvmArg", new Object[] { arg });
                        try {
                            // getMethod finds only public methods; when addWatchdogArg is absent,
                            // the NoSuchMethodException path falls back to addWatchdogJvmArg.
                            final Method method = configClass.getMethod("addWatchdogArg", String.class);
                            method.setAccessible(true);
                            method.invoke(watchdogConfig, arg);
                        }
                        catch (NoSuchMethodException e) {
                            Invoker.invoke(watchdogConfig, watchdogConfig.getClass(), "addWatchdogJvmArg", new Object[] { arg });
                        }
                    }
                }
                catch (Throwable t) {
                    // Any failure, such as a missing addJvmArg, is logged at FINER and swallowed.
                    // Construction still completes, and arguments added before the failure stay in
                    // place.
                    Agent.LOG.log(Level.FINER, "An error occurred setting the renrelor javaagent switch on the Resin process", t);
                }
            }
        };
    }
}
