// Stand-in for Gradle.
package standin

import java.lang.reflect.InvocationHandler
import java.lang.reflect.ParameterizedType
import java.util.Properties
import net.bytebuddy.ByteBuddy
import net.bytebuddy.implementation.InvocationHandlerAdapter
import net.bytebuddy.matcher.ElementMatchers.isAbstract
import org.gradle.StartParameter
import org.gradle.api.*
import org.gradle.api.invocation.*
import org.gradle.api.logging.Logger
import org.gradle.api.logging.configuration.ConsoleOutput
import org.gradle.api.plugins.*
import org.gradle.api.provider.*
import org.gradle.api.services.*
import org.gradle.api.tasks.*
import org.gradle.api.tasks.testing.*
import org.gradle.api.tasks.testing.TestResult.ResultType
import org.gradle.api.tasks.testing.logging.*
import org.gradle.build.event.*
import org.gradle.tooling.events.*
import org.gradle.tooling.events.task.*

open class DefaultProvider<T>(private val value: () -> T? = { null }) : Provider<T> {
    override val orNull: T? get() = value()
    override fun get(): T = orNull ?: error("No value")
    override fun <R> map(transform: (T) -> R): Provider<R> = DefaultProvider { orNull?.let(transform) }
}

open class DefaultProperty<T> : DefaultProvider<T>(), Property<T> {
    private var source: Provider<out T>? = null
    private var fallback: T? = null
    override val orNull: T? get() = source?.orNull ?: fallback
    override fun set(value: T?) { source = DefaultProvider { value } }
    override fun set(provider: Provider<out T>) { source = provider }
    override fun convention(value: T?) = apply { fallback = value }
}

class DefaultMapProperty<K, V> : DefaultProperty<Map<K, V>>(), MapProperty<K, V>

class Build(private val args: List<String>, val env: Map<String, String> = System.getenv()) :
    Gradle, BuildServiceRegistry, BuildEventsListenerRegistry {
    /**
     * -P values come only from the arguments, and a later one wins. Gradle also reads
     * gradle.properties files.
     */
    val properties = args.filter { it.startsWith("-P") }.associate { it.drop(2).substringBefore('=') to it.substringAfter('=') }
    /**
     * Only plain, auto and rich are recognised, and the default is Auto. Gradle also has a verbose
     * console.
     */
    override val startParameter = StartParameter(ConsoleOutput.entries.find { "--console=${it.name.lowercase()}" in args } ?: ConsoleOutput.Auto)
    override val sharedServices get() = this
    private val projects = linkedMapOf<String, DefaultProject>()
    private val services = mutableMapOf<String, Provider<*>>()
    private val made = mutableListOf<Any>()
    private val listeners = mutableListOf<Provider<out OperationCompletionListener>>()

    fun project(path: String) = projects.getOrPut(path) { DefaultProject(this, path) }

    fun <T> create(type: Class<T>, parameters: Any? = null): T {
        val values = mutableMapOf<String, Any?>()
        // Each abstract method returns a cached value chosen by its return type: a new Property or
        // MapProperty, this build as listener registry, or otherwise the parameters argument,
        // whatever its type.
        val handler = InvocationHandler { _, method, _ ->
            values.getOrPut(method.name) {
                when (method.returnType) {
                    Property::class.java -> DefaultProperty<Any>()
                    MapProperty::class.java -> DefaultMapProperty<Any, Any>()
                    BuildEventsListenerRegistry::class.java -> this
                    else -> parameters
                }
            }
        }
        return ByteBuddy().subclass(type).method(isAbstract()).intercept(InvocationHandlerAdapter.of(handler))
            .make().load(type.classLoader).loaded.getDeclaredConstructor().newInstance()
    }

    override fun <T : BuildService<P>, P : BuildServiceParameters> registerIfAbsent(
        name: String,
        implementationType: Class<T>,
        configureAction: Action<in BuildServiceSpec<P>>,
    ) = services.getOrPut(name) {
        val service by lazy {
            val parametersType = (implementationType.genericInterfaces[0] as ParameterizedType).actualTypeArguments[0] as Class<P>
            val spec = object : BuildServiceSpec<P> { override val parameters = create(parametersType) }
            with(configureAction) { spec.execute() }
            create(implementationType, spec.parameters).also { made += it }
        }
        DefaultProvider { service }
    } as Provider<T>

    override fun onTaskCompletion(listener: Provider<out OperationCompletionListener>) {
        listeners += listener
    }

    fun run() {
        val failures = mutableListOf<String?>()
        // Only test tasks run, project by project in creation order, with no task dependencies.
        for (task in projects.values.flatMap { it.tests }) {
            val outcome = task.outcome
            val result = when (outcome) {
                null -> try {
                    task.runTask()
                    Success(false, false)
                } catch (e: Exception) {
                    failures += "Execution failed for task '${task.path}': ${e.message}"
                    // A failed task reports a result that is neither success nor skipped. Gradle
                    // gives a TaskFailureResult in that case.
                    object : TaskOperationResult {}
                }
                "UP-TO-DATE", "FROM-CACHE" -> Success(outcome == "UP-TO-DATE", outcome == "FROM-CACHE")
                else -> object : TaskSkippedResult { override val skipMessage = "$outcome" }
            }
            runCatching { listeners.forEach { it.get().onFinish(Finished(task.path, result)) } }.onFailure { failures += it.message }
            if (failures.isNotEmpty() && "--continue" !in args) break
        }
        made.filterIsInstance<AutoCloseable>().forEach { it.close() }
        failures.forEach { println("FAILURE: $it") }
    }

    private class Success(override val isUpToDate: Boolean, override val isFromCache: Boolean) : TaskSuccessResult

    private class Finished(override val taskPath: String, override val result: TaskOperationResult) : TaskFinishEvent, TaskOperationDescriptor {
        override val descriptor get() = this
    }
}

class DefaultProject(override val gradle: Build, override val path: String) : Project, ExtensionContainer, ProviderFactory, TaskContainer {
    /**
     * The root project is named root here. Gradle names it after its directory by default.
     */
    override val name = path.substringAfterLast(':').ifEmpty { "root" }
    override val extensions get() = this
    override val providers get() = this
    override val tasks get() = this
    val tests = mutableListOf<TestTask>()
    private val extensionsByName = mutableMapOf<String, Any>()
    private val configurers = mutableListOf<(Task) -> Unit>()

    fun apply(pluginId: String) {
        val properties = Properties()
        javaClass.getResourceAsStream("/META-INF/gradle-plugins/$pluginId.properties")!!.use { properties.load(it) }
        (gradle.create(Class.forName(properties.getProperty("implementation-class"))) as Plugin<Project>).apply(this)
    }

    fun test(name: String = "test") = TestTask(path, name).also { task -> tests += task; configurers.forEach { it(task) } }

    override fun <T> create(name: String, type: Class<T>): T = gradle.create(type).also { extensionsByName[name] = it!! }
    override fun getByName(name: String) = extensionsByName.getValue(name)
    override fun gradleProperty(name: String) = DefaultProvider { gradle.properties[name] }
    override fun environmentVariable(name: String) = DefaultProvider { gradle.env[name] }
    override fun <T> provider(value: () -> T?) = DefaultProvider(value)

    override fun <S : Task> withType(type: Class<S>) = object : TaskCollection<S> {
        override fun configureEach(action: Action<in S>) {
            val configure = { task: Task -> if (type.isInstance(task)) with(action) { type.cast(task).execute() } }
            configurers += configure
            tests.forEach(configure)
        }
    }
}

class ScriptedTest(val name: String, val millis: Long, val type: ResultType = ResultType.SUCCESS, val exception: Throwable? = null, val stdout: String? = null, val stderr: String? = null)

class ScriptedClass(val name: String, val setupMillis: Long, vararg val tests: ScriptedTest)

private class Descriptor(override val name: String, override val className: String?, override val parent: TestDescriptor?) : TestDescriptor

private class Result(override val resultType: ResultType, override val startTime: Long, override val endTime: Long, override val exception: Throwable?) : TestResult

private class Output(override val message: String) : TestOutputEvent

class TestTask(projectPath: String, override val name: String) : AbstractTestTask(), TestLoggingContainer, Logger {
    override val path = "${projectPath.removeSuffix(":")}:$name"
    override val logger get() = this
    override var events = setOf(TestLogEvent.FAILED)
    override var showExceptions = true
    override var showStackTraces = true
    override var showCauses = true
    var outcome: String? = null
    val classes = mutableListOf<ScriptedClass>()
    private val listeners = mutableListOf<TestListener>()
    private val outputListeners = mutableListOf<TestOutputListener>()
    private val firstActions = mutableListOf<Action<in Task>>()
    private val lastActions = mutableListOf<Action<in Task>>()

    override fun lifecycle(message: String) = println(message)
    override fun addTestListener(listener: TestListener) { listeners += listener }
    override fun addTestOutputListener(listener: TestOutputListener) { outputListeners += listener }
    override fun testLogging(action: Action<in TestLoggingContainer>) = with(action) { execute() }
    override fun doFirst(action: Action<in Task>) = firstActions.add(0, action)
    override fun doLast(action: Action<in Task>) { lastActions += action }
    /**
     * The service use is ignored here, whereas Gradle records it for the task.
     */
    override fun usesService(service: Provider<out BuildService<*>>) {}

    fun runTask() {
        firstActions.forEach { with(it) { execute() } }
        val root = Descriptor("Gradle Test Run $path", null, null)
        listeners.forEach { it.beforeSuite(root) }
        // Times are simulated milliseconds counted from zero, not wall-clock times as in Gradle.
        var now = 0L
        for (scripted in classes) {
            val suite = Descriptor(scripted.name, scripted.name, root)
            listeners.forEach { it.beforeSuite(suite) }
            val suiteStart = now
            now += scripted.setupMillis
            for (test in scripted.tests) {
                val descriptor = Descriptor(test.name, scripted.name, suite)
                listeners.forEach { it.beforeTest(descriptor) }
                for (text in listOfNotNull(test.stdout, test.stderr)) outputListeners.forEach { it.onOutput(descriptor, Output(text)) }
                now += test.millis
                listeners.forEach { it.afterTest(descriptor, Result(test.type, now - test.millis, now, test.exception)) }
            }
            listeners.forEach { it.afterSuite(suite, Result(outcome(scripted.tests.asList()), suiteStart, now, null)) }
        }
        val outcome = outcome(classes.flatMap { it.tests.asList() })
        listeners.forEach { it.afterSuite(root, Result(outcome, 0, now, null)) }
        if (outcome == ResultType.FAILURE) throw GradleException("There were failing tests.")
        lastActions.forEach { with(it) { execute() } }
    }

    private fun outcome(tests: List<ScriptedTest>) = if (tests.any { it.type == ResultType.FAILURE }) ResultType.FAILURE else ResultType.SUCCESS
}
