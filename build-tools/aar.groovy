/*
 * Run by gmavenplus-plugin (goal execute) early in the build, inside Maven.
 * Plain Maven puts no AAR on a class path. For every resolved dependency of type aar
 * (any scope) this script:
 *   - unpacks it once into target/aar/<group>_<artifact>_<version>/
 *   - adds its classes.jar (and libs/*.jar) to the project's resolved artifacts as a
 *     jar of the same scope, in the same class-path position, so the Kotlin compiler,
 *     javac and Surefire all see it;
 * then runs Debian's aapt over src/main/res + the res/ of every main-scope AAR,
 * writing R.java for the app and for every AAR package (--extra-packages) into
 * target/generated-sources/r (added as a source root) and the binary resource
 * package target/resources.ap_ that Robolectric loads.
 */
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.VersionRange
import java.util.zip.ZipFile

def log = log ?: null
def buildDir = new File(project.build.directory)
def aarRoot = new File(buildDir, 'aar')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.language = 'java'
jarHandler.addedToClasspath = true

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (!f.canonicalPath.startsWith(dest.canonicalPath + File.separator)) return
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            z.getInputStream(e).withCloseable { ins -> f.withOutputStream { os -> os << ins } }
        }
    }
}

def result = new LinkedHashSet()
def mainAars = []
project.artifacts.each { a ->
    result << a
    if (a.type != 'aar') return
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        stamp.text = a.file.path
    }
    def jars = [new File(dir, 'classes.jar')]
    def libs = new File(dir, 'libs').listFiles()
    if (libs) jars += libs.findAll { it.name.endsWith('.jar') }.sort { it.name }
    jars.eachWithIndex { File j, int i ->
        if (!j.isFile()) return
        def c = new DefaultArtifact(a.groupId, a.artifactId, VersionRange.createFromVersion(a.version),
                a.scope, 'jar', i == 0 ? 'aar-classes' : 'aar-lib-' + j.name.replace('.jar', ''), jarHandler)
        c.file = j
        c.resolved = true
        c.optional = a.optional
        c.dependencyTrail = a.dependencyTrail
        result << c
    }
    if (a.scope in ['compile', 'runtime', 'provided', 'system']) mainAars << dir
}
project.setResolvedArtifacts(result)

// ---- resources: aapt ----
def frameworkRes = session.userProperties['android.framework.res'] ?: project.properties['android.framework.res']
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appRes = new File(project.basedir, 'src/main/res')
def gen = new File(buildDir, 'generated-sources/r')
def apk = new File(buildDir, 'resources.ap_')
def symbols = new File(buildDir, 'aapt-symbols')
def resArgs = []
def libs = [:]   // package -> R.txt of every main AAR that has resources symbols
mainAars.each { File d ->
    def res = new File(d, 'res')
    if (res.isDirectory() && res.list().length > 0) resArgs += ['-S', res.path]
    def m = new File(d, 'AndroidManifest.xml')
    def rtxt = new File(d, 'R.txt')
    if (m.isFile() && rtxt.isFile() && rtxt.length() > 0) {
        def mm = (m.text =~ /package\s*=\s*"([^"]+)"/)
        if (mm.find()) libs[mm.group(1)] = rtxt
    }
}
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
           '-M', manifest.path, '-I', frameworkRes, '-S', appRes.path] + resArgs +
          ['-J', gen.path, '--output-text-symbols', symbols.path, '-F', apk.path,
           '--extra-packages', 'com.synevik.library']   // the embedded chat library's R: the app's ids
def assets = new File(project.basedir, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]

// up to date? (same command, no resource or manifest newer than the last run)
def stampFile = new File(buildDir, 'aapt-command.txt')
long newest = manifest.lastModified()
appRes.eachFileRecurse { if (it.lastModified() > newest) newest = it.lastModified() }
if (assets.isDirectory()) assets.eachFileRecurse { if (it.lastModified() > newest) newest = it.lastModified() }
def upToDate = stampFile.isFile() && stampFile.text == cmd.join(' ') + '\n' && apk.isFile() &&
        apk.lastModified() >= newest && gen.isDirectory()
if (!upToDate) {
    gen.deleteDir(); gen.mkdirs(); symbols.deleteDir(); symbols.mkdirs()
    def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def outText = proc.inputStream.text
    if (proc.waitFor() != 0) {
        throw new org.apache.maven.plugin.MojoExecutionException('aapt failed:\n' + outText)
    }
    if (outText.trim()) println outText

    // R classes of the libraries, as the Android Gradle plugin makes them: each library's own
    // R.txt names the fields, the app's R.txt (final ids from this aapt run) gives the values.
    def ids = [:]
    new File(symbols, 'R.txt').eachLine { line ->
        def t = line.split(' ', 4)          // int|int[]  type  name  value
        if (t.length == 4) ids[t[1] + ' ' + t[2]] = [t[0], t[3]]
    }
    libs.each { String pkg, File rtxt ->
        def byType = new TreeMap<String, StringBuilder>()
        rtxt.eachLine { line ->
            def t = line.split(' ', 4)
            if (t.length != 4) return
            def v = ids[t[1] + ' ' + t[2]]
            if (v == null) return            // overridden away; library code cannot reach it at run time
            def sb = byType.computeIfAbsent(t[1]) { new StringBuilder() }
            sb << "    public static final ${v[0]} ${t[2]} = ${v[0] == 'int[]' ? v[1].replace('{', '{ ').replace('}', ' }') : v[1]};\n"
        }
        def out = new File(gen, pkg.replace('.', '/') + '/R.java')
        out.parentFile.mkdirs()
        out.withWriter('UTF-8') { w ->
            w << "/* generated from ${rtxt.parentFile.name}/R.txt and the app's aapt symbols */\n"
            w << "package ${pkg};\n\npublic final class R {\n  private R() {}\n"
            byType.each { type, sb -> w << "  public static final class ${type} {\n    private ${type}() {}\n" << sb << "  }\n" }
            w << "}\n"
        }
    }
    stampFile.text = cmd.join(' ') + '\n'
}
project.addCompileSourceRoot(gen.path)

// ---- sources: src/main/java, plus stubs/ ----
['stubs/java'].each { def d = new File(project.basedir, it); if (d.isDirectory()) project.addCompileSourceRoot(d.path) }
['stubs/servers/java'].each { def d = new File(project.basedir, it); if (d.isDirectory()) project.addTestCompileSourceRoot(d.path) }
