/*
 * Construction collects the agent's instrumentation from its jar and gives each enabled pointcut
 * and each @Trace weave method a slot in the static HANDLERS list, whose index is later compiled
 * into rewritten methods as a constant. For each class the JVM offers, transform first decides
 * which pointcuts, mixins, mappers and weaves apply, reading supertypes through Hierarchy, and
 * returns null, leaving the class as it is, when none apply or when anything throws. Otherwise the
 * bytes flow through WeaveVisitor, PointCutVisitor, InterfaceVisitor and, for request classes, the
 * Tomcat adapter into a HierarchyClassWriter. At run time the rewritten code calls the static
 * enter, exit and exitThrow, which look handlers up by that index, so HANDLERS entries must keep
 * their positions.
 */
package com.renrelor.agent.instrumentation;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.deps.org.objectweb.asm.AnnotationVisitor;
import com.renrelor.agent.deps.org.objectweb.asm.ClassReader;
import com.renrelor.agent.deps.org.objectweb.asm.ClassVisitor;
import com.renrelor.agent.deps.org.objectweb.asm.ClassWriter;
import com.renrelor.agent.deps.org.objectweb.asm.Label;
import com.renrelor.agent.deps.org.objectweb.asm.MethodVisitor;
import com.renrelor.agent.deps.org.objectweb.asm.Opcodes;
import com.renrelor.agent.deps.org.objectweb.asm.Type;
import com.renrelor.agent.deps.org.objectweb.asm.commons.AdviceAdapter;
import com.renrelor.agent.deps.org.objectweb.asm.commons.GeneratorAdapter;
import com.renrelor.agent.deps.org.objectweb.asm.commons.JSRInlinerAdapter;
import com.renrelor.agent.deps.org.objectweb.asm.commons.Method;
import com.renrelor.agent.deps.org.objectweb.asm.commons.MethodRemapper;
import com.renrelor.agent.deps.org.objectweb.asm.commons.SimpleRemapper;
import com.renrelor.agent.deps.org.objectweb.asm.tree.AnnotationNode;
import com.renrelor.agent.deps.org.objectweb.asm.tree.ClassNode;
import com.renrelor.agent.deps.org.objectweb.asm.tree.MethodNode;
import com.renrelor.agent.instrumentation.pointcuts.container.tomcat.TomcatRequestAdapter;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.DefaultTracer;
import com.renrelor.agent.tracers.EntryInvocationHandler;
import com.renrelor.agent.tracers.PointCutInvocationHandler;
import com.renrelor.agent.tracers.SkipTracerException;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.TracerFactory;
import com.renrelor.agent.tracers.metricname.SimpleMetricNameFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

/**
 * Rewrites the classes the agent's pointcuts, mixins, mappers and weave modules name as they load,
 * and passes the Coyote and Grizzly request classes through their TomcatRequestAdapter.
 * <p>
 * A method a pointcut matches calls {@link #enter} at its entry (after the super call in a
 * constructor), {@link #exit} at each return and {@link #exitThrow} when it throws; nothing the
 * agent throws reaches the application. A mixin or mapper is applied only where the methods it needs
 * are found in the class or its supertypes, read through the class loader's resources.
 * <p>
 * A weave class (@Weave, or @ScalaWeave: ExactClass the class of its name, Object that name with $
 * appended, Trait the classes declaring it) replaces the body of each method the target also has:
 * the original body is kept under a private name, which Weaver.callOriginal() calls with the same
 * arguments; @Trace runs the woven method inside a tracer of its metric name.
 */
public class ClassTransformer implements ClassFileTransformer {

    /**
     * Classes whose internal names begin with one of these are returned unchanged; the last prefix
     * keeps the agent's own classes, including the handlers enter calls, from being rewritten.
     */
    private static final String[] SKIPPED_PREFIXES = { "java/", "javax/management/", "sun/", "jdk/", "com/renrelor/" };
    /**
     * Descriptors findAgentClasses compares against each class-level annotation it reads from the
     * bytes; a new kind of agent class needs its descriptor here as well as a branch in the
     * constructor.
     */
    private static final Set<String> AGENT_ANNOTATIONS = new HashSet<String>(Arrays.asList(
            Type.getDescriptor(com.renrelor.agent.instrumentation.pointcuts.PointCut.class),
            Type.getDescriptor(InterfaceMixin.class), Type.getDescriptor(InterfaceMapper.class)));
    /**
     * Owner of the static enter, exit and exitThrow calls the rewritten methods make.
     */
    private static final Type SELF = Type.getType(ClassTransformer.class);
    private static final Type OBJECT = Type.getType(Object.class);
    /**
     * Must match enter exactly, since Advice emits an invokestatic with it: handler index, class
     * internal name, method name, descriptor, receiver or null, and the boxed arguments.
     */
    private static final Method ENTER = Method.getMethod(
            "Object enter(int, String, String, String, Object, Object[])");
    /**
     * Tracer returned by enter, the return opcode, and the boxed return value or null.
     */
    private static final Method EXIT = Method.getMethod("void exit(Object, int, Object)");
    /**
     * The throwable comes first so that a duplicate of it already on the stack can be passed
     * before the tracer local is loaded.
     */
    private static final Method EXIT_THROW = Method.getMethod("void exitThrow(Throwable, Object)");
    /**
     * Annotation descriptors compared with AnnotationNode.desc, as the weave classes are read from
     * bytes rather than loaded.
     */
    private static final String WEAVE = "Lcom/renrelor/api/agent/weaver/Weave;";
    private static final String SCALA_WEAVE = "Lcom/renrelor/api/agent/weaver/scala/ScalaWeave;";
    private static final String TRACE = "Lcom/renrelor/api/agent/Trace;";
    /**
     * Internal name compared with the owner of each method call in a weave body to find the
     * callOriginal calls.
     */
    private static final String WEAVER = "com/renrelor/api/agent/weaver/Weaver";
    /**
     * A woven method named service keeps its original body as the private method
     * _nr_original_service.
     */
    private static final String ORIGINAL_PREFIX = "_nr_original_";
    /**
     * Indexed by Type.getSort(): sort 0 is VOID and has no box, then BOOLEAN 1 through DOUBLE 8;
     * an int return, sort 5, is boxed with java/lang/Integer.
     */
    private static final String[] BOXES = { null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte", "java/lang/Short",
            "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double" };

    /**
     * The handlers of the pointcuts, at the index the rewritten code passes to enter.
     */
    private static final List<PointCutInvocationHandler> HANDLERS = new CopyOnWriteArrayList<PointCutInvocationHandler>();

    /**
     * Each enabled pointcut with its HANDLERS index; insertion order sets the order of the enter
     * calls when several pointcuts match one method.
     */
    private final Map<PointCut, Integer> pointCuts = new LinkedHashMap<PointCut, Integer>();
    private final List<Class<?>> mixins = new ArrayList<Class<?>>();
    private final List<Class<?>> mappers = new ArrayList<Class<?>>();
    private final List<Weave> weaves = new ArrayList<Weave>();

    /**
     * Scans the agent jar both for annotated agent classes and for the weave module jars it holds.
     */
    public ClassTransformer(JarFile agentJar) throws IOException {
        this(findAgentClasses(agentJar), readWeaveModules(agentJar));
    }

    /**
     * Same as the jar constructor without any weave modules.
     */
    ClassTransformer(Collection<Class<?>> agentClasses) {
        this(agentClasses, Collections.<byte[]>emptyList());
    }

    /**
     * Constructs each {@code @PointCut} class with this transformer, keeps each mixin and mapper, and
     * each weave class of the weave modules' classes.
     */
    ClassTransformer(Collection<Class<?>> agentClasses, Collection<byte[]> weaveModuleClasses) {
        // Weave classes are read first, so their @Trace handlers take HANDLERS slots before the
        // pointcuts registered below.
        for (byte[] bytes : weaveModuleClasses) {
            addWeave(bytes);
        }
        for (Class<?> agentClass : agentClasses) {
            try {
                // A pointcut class needs a public constructor taking a ClassTransformer, and
                // receives this one before its constructor has finished.
                if (agentClass.isAnnotationPresent(com.renrelor.agent.instrumentation.pointcuts.PointCut.class)) {
                    addPointCut((PointCut) agentClass.getConstructor(ClassTransformer.class).newInstance(this));
                } else if (agentClass.isAnnotationPresent(InterfaceMixin.class)) {
                    mixins.add(agentClass);
                } else if (agentClass.isAnnotationPresent(InterfaceMapper.class)) {
                    mappers.add(agentClass);
                }
            } catch (Throwable t) {
                // A class that cannot be constructed or read is logged and skipped, and the rest
                // still load.
                Agent.LOG.log(Level.WARNING, "Unable to load " + agentClass.getName(), t);
            }
        }
        // Counts only what was kept, so disabled pointcuts and non-weave module classes are not
        // included.
        Agent.LOG.fine(MessageFormat.format("{0} pointcuts, {1} mixins, {2} mappers and {3} weave classes", pointCuts.size(),
                mixins.size(), mappers.size(), weaves.size()));
    }

    private void addPointCut(PointCut pointCut) {
        // A disabled pointcut is never registered and takes no HANDLERS slot, so no class is
        // rewritten for it.
        if (!pointCut.getConfiguration().isEnabled()) {
            Agent.LOG.fine("Pointcut " + pointCut.getConfiguration().getName() + " is disabled");
            return;
        }
        // Holding the lock makes the add and the size read one step, so the index stored is the
        // slot this handler got even when others register at the same time.
        synchronized (HANDLERS) {
            HANDLERS.add(pointCut.getPointCutInvocationHandlerImpl());
            pointCuts.put(pointCut, HANDLERS.size() - 1);
        }
    }

    /**
     * The classes of the agent jar annotated as pointcuts, mixins or mappers, found without
     * loading the others.
     */
    private static List<Class<?>> findAgentClasses(JarFile jar) throws IOException {
        // Only classes with one of the agent annotations are loaded; the rest are read as bytes
        // only.
        List<Class<?>> found = new ArrayList<Class<?>>();
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
            String name = entries.nextElement().getName();
            // Skips entries outside the agent's package, anything under its deps package, and
            // non-class entries.
            if (!name.startsWith("com/renrelor/agent/") || name.startsWith("com/renrelor/agent/deps/") || !name.endsWith(".class")) {
                continue;
            }
            // A one-element array lets the anonymous visitor set a flag the enclosing method reads
            // afterwards.
            final boolean[] annotated = new boolean[1];
            // Only class-level annotations are needed, so code, debug information and frames are
            // skipped.
            new ClassReader(jar.getInputStream(jar.getEntry(name))).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // Once any annotation matches, the flag stays set whatever annotations follow.
                    annotated[0] |= AGENT_ANNOTATIONS.contains(descriptor);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (annotated[0]) {
                try {
                    // Drops the six characters of ".class" and turns slashes into dots, so
                    // com/renrelor/agent/X.class becomes com.renrelor.agent.X; initialize false
                    // keeps static initializers from running here.
                    found.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                            ClassTransformer.class.getClassLoader()));
                } catch (Throwable t) {
                    Agent.LOG.log(Level.WARNING, "Unable to load " + name, t);
                }
            }
        }
        return found;
    }

    /**
     * The classes of the weave module jars the agent jar holds under instrumentation/.
     */
    private static List<byte[]> readWeaveModules(JarFile jar) throws IOException {
        // Each module is itself a jar, read from within the agent jar without extracting it to
        // disk.
        List<byte[]> classes = new ArrayList<byte[]>();
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
            JarEntry module = entries.nextElement();
            // Only .jar entries under instrumentation/ count as weave modules.
            if (module.getName().startsWith("instrumentation/") && module.getName().endsWith(".jar")) {
                JarInputStream in = new JarInputStream(jar.getInputStream(module));
                // Entries of the nested jar that are not classes are passed over.
                for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
                    if (entry.getName().endsWith(".class")) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // read returns -1 at the end of the current entry, so each class's bytes
                        // are copied up to that point with an 8 KB buffer.
                        for (int n; (n = in.read(buffer)) != -1;) {
                            out.write(buffer, 0, n);
                        }
                        classes.add(out.toByteArray());
                    }
                }
                // Closing the JarInputStream also closes the stream it wraps, opened from the
                // agent jar.
                in.close();
            }
        }
        return classes;
    }

    private void addWeave(byte[] bytes) {
        ClassNode node = new ClassNode();
        // A ClassNode keeps the method bodies, because they are replayed later into each target
        // class; frames are skipped since the writer computes them again.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
        String target = null;
        String trait = null;
        // Only runtime-visible annotations are looked at.
        for (AnnotationNode annotation : annotations(node.visibleAnnotations)) {
            // With @Weave the weave class carries the internal name of the class it targets.
            if (WEAVE.equals(annotation.desc)) {
                target = node.name;
            } else if (SCALA_WEAVE.equals(annotation.desc)) {
                // ASM stores an enum value as a String[] of its descriptor and constant name, so
                // index 1 is the constant name.
                String type = ((String[]) value(annotation, "type"))[1];
                trait = "Trait".equals(type) ? node.name : null;
                // For a weave class named a/B, type Object targets a/B$ and ExactClass targets
                // a/B; Trait leaves target null and sets trait instead.
                target = "Object".equals(type) ? node.name + '$' : "ExactClass".equals(type) ? node.name : null;
            }
        }
        // A class of the module with neither annotation is only a helper and adds no weave.
        if (target == null && trait == null) {
            return;
        }
        // Maps the name and descriptor of each @Trace method to the HANDLERS index of its tracer
        // factory.
        Map<String, Integer> traces = new HashMap<String, Integer>();
        for (MethodNode method : node.methods) {
            for (AnnotationNode annotation : annotations(method.visibleAnnotations)) {
                if (TRACE.equals(annotation.desc)) {
                    // The metric name is read from the annotation once and captured by the factory
                    // below.
                    final String metricName = (String) value(annotation, "metricName");
                    synchronized (HANDLERS) {
                        // Each @Trace method gets its own factory, which starts a DefaultTracer
                        // named by that metric name; it is registered now, whether or not a target
                        // class ever loads.
                        HANDLERS.add(new TracerFactory() {
                            public Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object object, Object[] args) {
                                return new DefaultTracer(transaction, sig, object, new SimpleMetricNameFormat(metricName));
                            }
                        });
                        // Keyed as name plus descriptor, the same key WeaveVisitor.visitEnd looks
                        // up.
                        traces.put(method.name + method.desc, HANDLERS.size() - 1);
                    }
                }
            }
        }
        // The node is kept whole and shared by every class it is woven into.
        weaves.add(new Weave(node, target, trait, traces));
    }

    /**
     * ASM leaves an annotation list null when there are none, so an empty list lets callers loop
     * without a check.
     */
    private static List<AnnotationNode> annotations(List<AnnotationNode> annotations) {
        return annotations == null ? Collections.<AnnotationNode>emptyList() : annotations;
    }

    /**
     * AnnotationNode.values alternates names and values, so [type, value] holds one element;
     * absent names give null.
     */
    private static Object value(AnnotationNode annotation, String name) {
        // Steps by two to land on names only.
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (name.equals(annotation.values.get(i))) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // A class without a name is left unchanged.
        if (className == null) {
            return null;
        }
        // A skipped prefix returns before any parsing is done.
        for (String prefix : SKIPPED_PREFIXES) {
            if (className.startsWith(prefix)) {
                return null;
            }
        }
        // Any Throwable, Errors included, is logged and the class loads with its own bytes, since
        // null means no change.
        try {
            return transform(loader, className, classfileBuffer);
        } catch (Throwable t) {
            Agent.LOG.log(Level.WARNING, "Unable to instrument " + className, t);
            return null;
        }
    }

    /**
     * Returns null when nothing applies, otherwise the rewritten bytes.
     */
    private byte[] transform(ClassLoader loader, String className, byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        // Only directly declared interfaces are known here, so matchers, mappers and traits see no
        // inherited interfaces.
        String[] interfaces = reader.getInterfaces();
        boolean isInterface = (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
        // Keeps the pointcuts' registration order, so enter calls follow that order.
        Map<PointCut, Integer> matched = new LinkedHashMap<PointCut, Integer>();
        for (Map.Entry<PointCut, Integer> entry : pointCuts.entrySet()) {
            if (entry.getKey().getClassMatcher().isMatch(className, interfaces)) {
                matched.put(entry.getKey(), entry.getValue());
            }
        }
        // Seeded with the bytes in hand, so lookups of the class being defined read them rather
        // than a resource.
        Hierarchy hierarchy = new Hierarchy(loader, className, bytes);
        List<Class<?>> classMixins = new ArrayList<Class<?>>();
        for (Class<?> mixin : mixins) {
            // Mixin targets are given with dots, so org.x.Y is compared as org/x/Y.
            for (String target : mixin.getAnnotation(InterfaceMixin.class).originalClassName()) {
                // A target named by a mixin is still skipped when it lacks a method the mixin
                // needs.
                if (target.replace('.', '/').equals(className) && hasMethods(hierarchy, className, mixin)) {
                    classMixins.add(mixin);
                }
            }
        }
        List<Class<?>> classMappers = new ArrayList<Class<?>>();
        for (Class<?> mapper : mappers) {
            InterfaceMapper annotation = mapper.getAnnotation(InterfaceMapper.class);
            List<String> targets = Arrays.asList(annotation.className());
            // With no className listed, the mapper applies to a non-interface class named like
            // originalInterfaceName or directly implementing it; otherwise only to the listed
            // classes.
            boolean target = targets.isEmpty() ? !isInterface && (annotation.originalInterfaceName().equals(className)
                    || Arrays.asList(interfaces).contains(annotation.originalInterfaceName())) : targets.contains(className);
            if (target && hasMethods(hierarchy, className, mapper)) {
                classMappers.add(mapper);
            }
        }
        List<Weave> classWeaves = new ArrayList<Weave>();
        for (Weave weave : weaves) {
            // A weave applies to its exact target or to any class directly implementing its trait;
            // a null target or trait matches nothing.
            if (className.equals(weave.target) || Arrays.asList(interfaces).contains(weave.trait)) {
                classWeaves.add(weave);
            }
        }
        // Request classes are rewritten through the adapter even when nothing else applies.
        boolean requestClass = TomcatRequestAdapter.isRequestClass(className);
        // Returning here means untouched classes are never written out again.
        if (matched.isEmpty() && classMixins.isEmpty() && classMappers.isEmpty() && !requestClass && classWeaves.isEmpty()) {
            return null;
        }
        // Bytes 6 and 7 of a class file hold its major version, compared with 51 for Java 7.
        int version = reader.readUnsignedShort(6);
        // Class files of version 51 and up need stack map frames, so frames are computed; older
        // ones only need maximum stack and locals.
        ClassWriter writer = new HierarchyClassWriter(version >= Opcodes.V1_7 ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS,
                hierarchy);
        // The reader feeds WeaveVisitor first, then PointCutVisitor, then InterfaceVisitor, and
        // the optional adapter last before the writer; woven methods and kept originals therefore
        // pass through the pointcut and interface visitors too.
        ClassVisitor visitor = new InterfaceVisitor(requestClass ? TomcatRequestAdapter.adapt(writer, className) : writer, className,
                classMixins, classMappers);
        // Added even when no pointcut matched, in which case it passes every method through.
        visitor = new PointCutVisitor(visitor, className, version, matched);
        // Without weaves no WeaveVisitor is chained at all.
        if (!classWeaves.isEmpty()) {
            visitor = new WeaveVisitor(visitor, className, classWeaves);
        }
        // Existing frames are dropped, since the writer computes them anew or the old version
        // needs none.
        reader.accept(visitor, ClassReader.SKIP_FRAMES);
        return writer.toByteArray();
    }

    /**
     * Whether the class or its supertypes have every method the mixin itself declares (its field
     * accessors aside), or every original method the mapper calls.
     */
    private static boolean hasMethods(Hierarchy hierarchy, String className, Class<?> agentInterface) {
        // The mapper annotation decides which of the two checks runs.
        InterfaceMapper mapper = agentInterface.getAnnotation(InterfaceMapper.class);
        for (java.lang.reflect.Method method : agentInterface.getDeclaredMethods()) {
            // By default a method is required under its own name and descriptor.
            String required = method.getName() + Type.getMethodDescriptor(method);
            MethodMapper methodMapper = method.getAnnotation(MethodMapper.class);
            // A mapper method with @MethodMapper needs its original; for
            // getFoo()Ljava/lang/String; with originalMethodName foo and no descriptor, that is
            // foo()Ljava/lang/String;.
            if (mapper != null && methodMapper != null) {
                required = methodMapper.originalMethodName()
                        + (methodMapper.originalDescriptor().length() > 0 ? methodMapper.originalDescriptor() : Type.getMethodDescriptor(method));
            } else if (mapper != null || method.isAnnotationPresent(FieldAccessor.class)) {
                continue;
            }
            // The first missing method rejects the whole mixin or mapper for this class.
            if (!hierarchy.hasMethod(className, required)) {
                Agent.LOG.finer(MessageFormat.format("Skipped {0} on {1}: it has no {2}", agentInterface.getName(), className, required));
                return false;
            }
        }
        return true;
    }

    /**
     * Called at the entry of each instrumented method.
     */
    public static Object enter(int id, String className, String methodName, String methodDesc, Object object, Object[] args) {
        // Every Throwable is caught, so enter can only return a tracer or null.
        try {
            ClassMethodSignature sig = new ClassMethodSignature(className, methodName, methodDesc);
            // id is the constant the Advice pushed, the slot this handler took at registration.
            PointCutInvocationHandler handler = HANDLERS.get(id);
            // An entry handler runs for its side effects only and returns null, so the matching
            // exit does nothing.
            if (handler instanceof EntryInvocationHandler) {
                ((EntryInvocationHandler) handler).handleInvocation(sig, object, args);
                return null;
            }
            // Any other handler is used as a TracerFactory; a cast failure lands in the catch
            // below.
            Transaction tx = Transaction.getTransaction();
            Tracer tracer = ((TracerFactory) handler).getTracer(tx, sig, object, args);
            // The tracer is registered with the transaction only when one was made; the rewritten
            // method stores what is returned and passes it to exit or exitThrow.
            if (tracer != null) {
                tx.tracerStarted(tracer);
            }
            return tracer;
        } catch (SkipTracerException e) {
            return null;
        } catch (Throwable t) {
            Agent.LOG.log(Level.FINER, "Error at the entry of " + className + '.' + methodName + methodDesc, t);
            return null;
        } finally {
            // Runs on each path out of enter, including the early return for entry handlers and
            // the caught failures.
            Transaction.removeIfIdle();
        }
    }

    /**
     * Called at each return of an instrumented method with what enter returned.
     */
    public static void exit(Object tracer, int opcode, Object returnValue) {
        // A null from enter, skipped or failed, needs nothing finished.
        if (tracer != null) {
            try {
                ((Tracer) tracer).finish(opcode, returnValue);
            } catch (Throwable t) {
                Agent.LOG.log(Level.FINER, "Error finishing " + tracer, t);
            }
        }
    }

    /**
     * Called when an instrumented method throws, with what enter returned.
     */
    public static void exitThrow(Throwable throwable, Object tracer) {
        // As in exit, a null tracer is ignored and failures while finishing are logged and
        // swallowed.
        if (tracer != null) {
            try {
                ((Tracer) tracer).finish(throwable);
            } catch (Throwable t) {
                Agent.LOG.log(Level.FINER, "Error finishing " + tracer, t);
            }
        }
    }

    /**
     * Wraps the methods the pointcuts match in calls to enter and exit.
     */
    private static final class PointCutVisitor extends ClassVisitor {
        /**
         * Internal name of the class being rewritten, logged and passed to enter.
         */
        private final String className;
        private final int version;
        private final Map<PointCut, Integer> pointCuts;

        PointCutVisitor(ClassVisitor cv, String className, int version, Map<PointCut, Integer> pointCuts) {
            super(Opcodes.ASM9, cv);
            this.className = className;
            this.version = version;
            this.pointCuts = pointCuts;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            // The method is handed on first, so mv is the next visitor in the chain.
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            // Abstract and native methods have no body to wrap.
            if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                return mv;
            }
            List<Integer> ids = new ArrayList<Integer>();
            // Each matching pointcut contributes its HANDLERS index, so one method can get several
            // enter calls.
            for (Map.Entry<PointCut, Integer> entry : pointCuts.entrySet()) {
                if (entry.getKey().getMethodMatcher().matches(name, desc)) {
                    ids.add(entry.getValue());
                    Agent.LOG.fine(MessageFormat.format("Instrumented {0}.{1}{2} ({3})", className, name, desc,
                            entry.getKey().getConfiguration().getName()));
                }
            }
            // Methods no pointcut matches pass through unchanged.
            if (ids.isEmpty()) {
                return mv;
            }
            // The advice wraps the downstream visitor, so its generated calls are written along
            // with the body.
            mv = new Advice(mv, access, name, desc, className, ids);
            // Subroutines exist only before version 51 and would confuse the advice's stack tracking.
            return version < Opcodes.V1_7 ? new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions) : mv;
        }
    }

    private static final class Advice extends AdviceAdapter {
        /**
         * Passed to enter as the owner of the method.
         */
        private final String className;
        private final List<Integer> ids;
        /**
         * The local slot holding each tracer, in the order of ids.
         */
        private final int[] tracers;
        /**
         * Marks the end of the enter calls and the start of the range the catch-all handler
         * covers.
         */
        private final Label start = new Label();
        /**
         * Set once onMethodEnter has run; AdviceAdapter calls it after the super call in a
         * constructor.
         */
        private boolean entered;

        Advice(MethodVisitor mv, int access, String name, String desc, String className, List<Integer> ids) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.className = className;
            this.ids = ids;
            this.tracers = new int[ids.size()];
        }

        @Override
        protected void onMethodEnter() {
            // For ids [3, 7] this emits enter(3, ...) and then enter(7, ...), each stored in its
            // own new local.
            for (int i = 0; i < tracers.length; i++) {
                push(ids.get(i));
                push(className);
                push(getName());
                push(methodDesc);
                // Static methods pass null as the receiver.
                if ((methodAccess & ACC_STATIC) != 0) {
                    visitInsn(ACONST_NULL);
                } else {
                    loadThis();
                }
                // Builds an Object[] of the arguments, boxing primitives.
                loadArgArray();
                invokeStatic(SELF, ENTER);
                // One new local per tracer, as each must live until every exit path.
                tracers[i] = newLocal(OBJECT);
                storeLocal(tracers[i]);
            }
            // Placed after all the stores, so every tracer local is set wherever the handler can
            // be reached.
            visitLabel(start);
            entered = true;
        }

        @Override
        protected void onMethodExit(int opcode) {
            // Explicit throws are caught by the catch-all handler added in visitMaxs, so calling
            // exit here too would finish the tracers twice.
            if (opcode == ATHROW) {
                return;
            }
            Type returnType = Type.getReturnType(methodDesc);
            // A void return passes null as the return value.
            if (opcode == RETURN) {
                visitInsn(ACONST_NULL);
            } else {
                // The value is duplicated so the original stays on the stack for the return
                // instruction; long and double take two slots and need dup2.
                if (returnType.getSize() == 2) {
                    dup2();
                } else {
                    dup();
                }
                // Turns a primitive into its wrapper; a reference is left as it is.
                box(returnType);
            }
            // Each return site stores its boxed value in a new local.
            int returnValue = newLocal(OBJECT);
            storeLocal(returnValue);
            // Finishes in reverse order of entry, so for ids [3, 7] the tracer of 7 finishes
            // before that of 3, like nested calls.
            for (int i = tracers.length - 1; i >= 0; i--) {
                loadLocal(tracers[i]);
                push(opcode);
                loadLocal(returnValue);
                invokeStatic(SELF, EXIT);
            }
        }

        /**
         * A handler for any throw of the method's body, last in the exception table so that the
         * method's own handlers come first; it rethrows what it caught.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // A method whose enter calls were never emitted gets no handler, since there are no
            // tracer locals to read.
            if (!entered) {
                super.visitMaxs(maxStack, maxLocals);
                return;
            }
            // The handler code goes after the whole body.
            Label handler = new Label();
            // Registered only now, after the body's own try blocks, so it is last in the exception
            // table and the JVM tries the method's handlers first.
            visitTryCatchBlock(start, handler, handler, "java/lang/Throwable");
            // On entry the stack holds only the caught throwable.
            visitLabel(handler);
            // Each exitThrow consumes a copy of the throwable and one tracer, last-entered tracer
            // first, leaving the caught throwable for the rethrow.
            for (int i = tracers.length - 1; i >= 0; i--) {
                dup();
                loadLocal(tracers[i]);
                invokeStatic(SELF, EXIT_THROW);
            }
            // The throwable is rethrown as caught, so the caller sees what the method threw.
            throwException();
            super.visitMaxs(maxStack, maxLocals);
        }
    }

    private static final class Weave {
        /**
         * The weave class as read, whose method bodies are copied into each target.
         */
        final ClassNode node;
        final String target;
        final String trait;
        final Map<String, Integer> traces;

        Weave(ClassNode node, String target, String trait, Map<String, Integer> traces) {
            this.node = node;
            this.target = target;
            this.trait = trait;
            this.traces = traces;
        }
    }

    /**
     * Keeps the original body of each woven method under a private name and writes the weave
     * method's body, through the visitors that follow, under the method's own name.
     */
    private static final class WeaveVisitor extends ClassVisitor {
        private final String className;
        private final List<Weave> weaves;
        /**
         * For each target method replaced: its weave, the weave method, and the target's access,
         * signature and exceptions, in the order the methods are visited.
         */
        private final List<Object[]> woven = new ArrayList<Object[]>();

        WeaveVisitor(ClassVisitor cv, String className, List<Weave> weaves) {
            super(Opcodes.ASM9, cv);
            this.className = className;
            this.weaves = weaves;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            for (Weave weave : weaves) {
                for (MethodNode method : weave.node.methods) {
                    // Both methods must have a body, constructors and static initializers are
                    // never woven, and name and descriptor must match exactly; the first weave and
                    // method that match are used.
                    if ((method.access & Opcodes.ACC_ABSTRACT) == 0 && (access & Opcodes.ACC_ABSTRACT) == 0 && !name.startsWith("<")
                            && method.name.equals(name) && method.desc.equals(desc)) {
                        woven.add(new Object[] { weave, method, access, signature, exceptions });
                        // The kept original is private, keeping only static, synchronized and
                        // varargs; a public final synchronized method becomes private
                        // synchronized.
                        int originalAccess = Opcodes.ACC_PRIVATE | (access & (Opcodes.ACC_STATIC | Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_VARARGS));
                        // The target's own body is then written under the new name through the
                        // rest of the chain.
                        return super.visitMethod(originalAccess, ORIGINAL_PREFIX + name, desc, signature, exceptions);
                    }
                }
            }
            return super.visitMethod(access, name, desc, signature, exceptions);
        }

        @Override
        public void visitEnd() {
            // Woven methods are written at the end of the class, after every original has been
            // renamed.
            for (Object[] w : woven) {
                Weave weave = (Weave) w[0];
                final MethodNode method = (MethodNode) w[1];
                final int access = (Integer) w[2];
                // The woven method takes the target's access, signature and exceptions under the
                // shared name and descriptor.
                MethodVisitor mv = super.visitMethod(access, method.name, method.desc, (String) w[3], (String[]) w[4]);
                // A @Trace method is wrapped in an Advice with its one handler index, so the woven
                // body runs between enter and exit.
                Integer trace = weave.traces.get(method.name + method.desc);
                if (trace != null) {
                    mv = new Advice(mv, access, method.name, method.desc, className, Arrays.asList(trace));
                }
                // Replays the weave method's instructions; SimpleRemapper renames references to
                // the weave class into the target class, so its own fields and methods resolve on
                // the target.
                method.accept(new MethodRemapper(new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                        // Each Weaver.callOriginal call is replaced by a call to the kept
                        // original; every other call passes through.
                        if (WEAVER.equals(owner) && "callOriginal".equals(name)) {
                            callOriginal(mv, access, method.name, method.desc);
                        } else {
                            super.visitMethodInsn(opcode, owner, name, desc, itf);
                        }
                    }
                }, new SimpleRemapper(weave.node.name, className)));
                Agent.LOG.fine(MessageFormat.format("Wove {0}.{1}{2} into {3}", weave.node.name, method.name, method.desc, className));
            }
            super.visitEnd();
        }

        /**
         * Calls the original with the woven method's own arguments; its result boxed, null for void.
         */
        private void callOriginal(MethodVisitor mv, int access, String name, String desc) {
            // Slot 0 holds this only in instance methods, so static methods start their arguments
            // at 0.
            boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
            int local = 0;
            // For an instance method with descriptor (IJLjava/lang/String;)V this emits ALOAD 0,
            // ILOAD 1, LLOAD 2, ALOAD 4.
            if (!isStatic) {
                mv.visitVarInsn(Opcodes.ALOAD, local++);
            }
            // Long and double take two slots, hence the step by the argument's size.
            for (Type argument : Type.getArgumentTypes(desc)) {
                mv.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), local);
                local += argument.getSize();
            }
            // The original is private, so an instance call uses INVOKESPECIAL and no subclass can
            // override it.
            mv.visitMethodInsn(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, className, ORIGINAL_PREFIX + name, desc, false);
            Type returnType = Type.getReturnType(desc);
            // A void original still leaves a value where callOriginal's result is expected.
            if (returnType.getSort() == Type.VOID) {
                mv.visitInsn(Opcodes.ACONST_NULL);
            } else if (returnType.getSort() <= Type.DOUBLE) {
                String box = BOXES[returnType.getSort()];
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, box, "valueOf", "(" + returnType.getDescriptor() + ")L" + box + ';', false);
            }
        }
    }

    /**
     * Adds the mixins' and mappers' interfaces, the field accessors and the mapped methods.
     */
    private static final class InterfaceVisitor extends ClassVisitor {
        private final String className;
        private final List<Class<?>> classMixins;
        private final List<Class<?>> classMappers;
        /**
         * Name plus descriptor of each method in the class, plus the names of added fields, so a
         * generated member never duplicates an existing one.
         */
        private final Set<String> members = new HashSet<String>();

        InterfaceVisitor(ClassVisitor cv, String className, List<Class<?>> classMixins, List<Class<?>> classMappers) {
            super(Opcodes.ASM9, cv);
            this.className = className;
            this.classMixins = classMixins;
            this.classMappers = classMappers;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // The class's own interfaces keep their order, and the added ones go after them.
            List<String> all = new ArrayList<String>(Arrays.asList(interfaces));
            List<Class<?>> added = new ArrayList<Class<?>>(classMixins);
            added.addAll(classMappers);
            for (Class<?> agentInterface : added) {
                String internalName = Type.getInternalName(agentInterface);
                // An interface the class already declares is not added again.
                if (!all.contains(internalName)) {
                    all.add(internalName);
                    // A generic signature lists the interfaces last, so the added one goes at its end.
                    signature = signature == null ? null : signature + 'L' + internalName + ';';
                    Agent.LOG.fine(MessageFormat.format("Applied {0} to {1}", agentInterface.getName(), className));
                }
            }
            super.visit(version, access, name, signature, superName, all.toArray(new String[all.size()]));
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            // Filled as the class's methods pass, before visitEnd generates any.
            members.add(name + desc);
            return super.visitMethod(access, name, desc, signature, exceptions);
        }

        @Override
        public void visitEnd() {
            // Owner type of the fields and methods generated below.
            Type owner = Type.getObjectType(className);
            for (Class<?> mixin : classMixins) {
                for (java.lang.reflect.Method method : mixin.getDeclaredMethods()) {
                    FieldAccessor accessor = method.getAnnotation(FieldAccessor.class);
                    // add returns false when the class already has a method of that name and
                    // descriptor, so the existing method is kept.
                    if (accessor != null && members.add(method.getName() + Type.getMethodDescriptor(method))) {
                        addFieldAccessor(owner, method, accessor);
                    }
                }
            }
            for (Class<?> mapper : classMappers) {
                for (java.lang.reflect.Method method : mapper.getDeclaredMethods()) {
                    MethodMapper methodMapper = method.getAnnotation(MethodMapper.class);
                    // As with accessors, an existing method of the same signature wins over the
                    // mapped one.
                    if (methodMapper != null && members.add(method.getName() + Type.getMethodDescriptor(method))) {
                        addMappedMethod(owner, method, methodMapper, mapper.getAnnotation(InterfaceMapper.class));
                    }
                }
            }
            super.visitEnd();
        }

        private void addFieldAccessor(Type owner, java.lang.reflect.Method method, FieldAccessor accessor) {
            // A method with no parameters reads the field; otherwise its first parameter is
            // written to it.
            boolean getter = method.getParameterTypes().length == 0;
            Type valueType = getter ? Type.getType(method.getReturnType()) : Type.getType(method.getParameterTypes()[0]);
            // fieldDesc lets the field's type differ from the accessor's; the cast below bridges
            // the two.
            Type fieldType = accessor.fieldDesc().length() > 0 ? Type.getType(accessor.fieldDesc()) : valueType;
            // A new field is named with the _nr_ prefix, so fieldName foo becomes _nr_foo; an
            // existing field is used by its own name.
            String fieldName = accessor.existingField() ? accessor.fieldName() : "_nr_" + accessor.fieldName();
            // When a getter and a setter name the same new field, only the first declares it.
            if (!accessor.existingField() && members.add(fieldName)) {
                // Private and transient, volatile only when the annotation asks for it.
                int access = Opcodes.ACC_PRIVATE | Opcodes.ACC_TRANSIENT | (accessor.volatileAccess() ? Opcodes.ACC_VOLATILE : 0);
                super.visitField(access, fieldName, fieldType.getDescriptor(), null, null).visitEnd();
            }
            // Written straight to cv, the next visitor, so this visitor's visitMethod does not see
            // it.
            GeneratorAdapter g = new GeneratorAdapter(Opcodes.ACC_PUBLIC, Method.getMethod(method), null, null, cv);
            g.loadThis();
            // The getter checkcasts the field to the return type; the setter checkcasts its
            // argument to the field type before storing.
            if (getter) {
                g.getField(owner, fieldName, fieldType);
                cast(g, fieldType, valueType);
            } else {
                g.loadArg(0);
                cast(g, valueType, fieldType);
                g.putField(owner, fieldName, fieldType);
            }
            g.returnValue();
            g.endMethod();
        }

        private void addMappedMethod(Type owner, java.lang.reflect.Method method, MethodMapper methodMapper, InterfaceMapper mapper) {
            // The generated method carries the mapper method's own name and descriptor.
            Method mapped = Method.getMethod(method);
            // Without originalDescriptor the original is called with the mapper method's
            // descriptor.
            Method original = new Method(methodMapper.originalMethodName(),
                    methodMapper.originalDescriptor().length() > 0 ? methodMapper.originalDescriptor() : mapped.getDescriptor());
            // Like the accessors, written straight to the next visitor.
            GeneratorAdapter g = new GeneratorAdapter(Opcodes.ACC_PUBLIC, mapped, null, null, cv);
            g.loadThis();
            for (int i = 0; i < mapped.getArgumentTypes().length; i++) {
                g.loadArg(i);
                cast(g, mapped.getArgumentTypes()[i], original.getArgumentTypes()[i]);
            }
            // invokeInterface calls through the original interface type; otherwise the class
            // itself is called virtually.
            if (methodMapper.invokeInterface()) {
                g.invokeInterface(Type.getObjectType(mapper.originalInterfaceName()), original);
            } else {
                g.invokeVirtual(owner, original);
            }
            // A mapped String result from an Object original gets a checkcast; an Object result
            // from a String original needs none.
            cast(g, original.getReturnType(), mapped.getReturnType());
            g.returnValue();
            g.endMethod();
        }

        /**
         * Only reference types are cast; primitive mismatches emit nothing.
         */
        private static void cast(GeneratorAdapter g, Type from, Type to) {
            // Equal types and Object as target need no checkcast.
            if (!from.equals(to) && (to.getSort() == Type.OBJECT || to.getSort() == Type.ARRAY) && !to.equals(OBJECT)) {
                g.checkCast(to);
            }
        }
    }

    /**
     * A class's supertypes and methods, read from the bytes being transformed or from the class
     * loader's resources, never by loading a class.
     */
    private static final class Hierarchy {
        private final ClassLoader loader;
        /**
         * One reader per internal name, null when none was found, so each missing class is looked
         * up once per transformed class.
         */
        private final Map<String, ClassReader> classes = new HashMap<String, ClassReader>();

        Hierarchy(ClassLoader loader, String className, byte[] bytes) {
            // A null loader stands for the bootstrap loader, and resources are then looked up
            // through the system class loader.
            this.loader = loader == null ? ClassLoader.getSystemClassLoader() : loader;
            classes.put(className, new ClassReader(bytes));
        }

        ClassReader get(String name) {
            if (!classes.containsKey(name)) {
                ClassReader reader = null;
                try {
                    // Internal names map to resource paths, so org/x/Y is read as org/x/Y.class.
                    InputStream in = loader.getResourceAsStream(name + ".class");
                    if (in != null) {
                        try {
                            reader = new ClassReader(in);
                        } finally {
                            in.close();
                        }
                    }
                } catch (IOException e) {
                    // A read failure leaves the reader null, and the class is then treated as
                    // absent.
                    Agent.LOG.log(Level.FINEST, "Unable to read " + name, e);
                }
                // Nulls are cached too, which is why containsKey, not get, decides a lookup.
                classes.put(name, reader);
            }
            return classes.get(name);
        }

        /**
         * Whether the class, a superclass or an interface of either declares the method.
         */
        boolean hasMethod(String className, String nameAndDesc) {
            // Breadth-first over superclasses and interfaces; a method declared only in an
            // unreadable supertype counts as absent.
            LinkedList<String> pending = new LinkedList<String>(Arrays.asList(className));
            // Keeps an interface reached by two paths from being read twice.
            Set<String> seen = new HashSet<String>();
            while (!pending.isEmpty()) {
                ClassReader reader = get(pending.removeFirst());
                // Unreadable or already visited types are skipped.
                if (reader == null || !seen.add(reader.getClassName())) {
                    continue;
                }
                // Any declaration counts, abstract interface methods included.
                if (methods(reader).contains(nameAndDesc)) {
                    return true;
                }
                if (reader.getSuperName() != null) {
                    pending.add(reader.getSuperName());
                }
                pending.addAll(Arrays.asList(reader.getInterfaces()));
            }
            return false;
        }

        /**
         * Parses the class's method list afresh each call, skipping code.
         */
        private static Set<String> methods(ClassReader reader) {
            final Set<String> methods = new HashSet<String>();
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                    methods.add(name + desc);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return methods;
        }

        String getCommonSuperClass(String type1, String type2) {
            // Called by the writer while computing frames, so classes are never loaded.
            List<String> supers1 = superclasses(type1);
            // When type1 is an interface or unreadable, Object is the answer.
            if (supers1 == null) {
                return "java/lang/Object";
            }
            List<String> supers2 = superclasses(type2);
            // Walks up from type2: with C extends B extends A and D extends A, [C, B, A, Object]
            // and [D, A, Object] meet at A; an unreadable type2 gives Object.
            for (String type : supers2 == null ? Arrays.asList("java/lang/Object") : supers2) {
                if (supers1.contains(type)) {
                    return type;
                }
            }
            return "java/lang/Object";
        }

        /**
         * The class and its superclasses, or null for an interface or a class that cannot be read.
         */
        private List<String> superclasses(String type) {
            // The chain runs from the type itself up to the class whose super name is null.
            List<String> supers = new ArrayList<String>();
            for (String name = type; name != null;) {
                ClassReader reader = get(name);
                // One interface or unreadable class anywhere in the chain gives null for the whole
                // chain.
                if (reader == null || (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                    return null;
                }
                supers.add(name);
                name = reader.getSuperName();
            }
            return supers;
        }
    }

    /**
     * Answers the writer's common superclass question from class bytes, instead of ASM's default,
     * which loads the classes.
     */
    private static final class HierarchyClassWriter extends ClassWriter {
        private final Hierarchy hierarchy;

        HierarchyClassWriter(int flags, Hierarchy hierarchy) {
            super(flags);
            this.hierarchy = hierarchy;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            // Both type names are internal names, and so is the answer.
            return hierarchy.getCommonSuperClass(type1, type2);
        }
    }
}
