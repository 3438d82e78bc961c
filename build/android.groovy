// Android-without-Gradle glue for Maven 3.8 (Groovy, run by maven-scripting-plugin in the
// aggregator pom at 'validate', before any module resolves its dependencies).
//
// For every module of the reactor that has an AndroidManifest.xml:
//  1. AARs on class paths: dependency type "aar" is mapped to file extension "jar" and put on
//     class paths; for every AAR in the module's graph the AAR's classes.jar (+ libs/*.jar, all
//     entries kept whole) is installed beside it in the local repository as <a>-<v>.jar.
//     AndroidX POMs name AARs without <type>, so Maven asks for those jars anyway.
//  2. Versions like Gradle: highest version wins, and artifacts of one AndroidX group are
//     aligned to one version; the winners are added to the module's dependencyManagement
//     (entries the pom manages itself are left alone).
//  3. Resources: AAR res/ + manifests are extracted, manifests merged (small merger), aapt (v1,
//     Debian's) packages app + library resources against framework-res.apk into a resources
//     apk, writes library R classes (added as a source root), and the module gets
//     com/android/tools/test_config.properties on its test class path for Robolectric.
//     A committed R.java in the app package is kept; its ids are checked against the apk.
//
// Properties (pom <properties> of the module, or -D): android.manifest, android.resDirectory,
// android.assetsDirectory, android.aapt, android.frameworkRes, android.alignGroups,
// android.highestVersionWins, android.checkRIds, android.mergeManifests, android.resources,
// android.verbose, android.report.
import org.apache.maven.RepositoryUtils
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.repository.LocalArtifactRegistration
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

// ---- Maven components (maven-scripting-plugin binds only 'project' and 'log') ----
def realm = Thread.currentThread().contextClassLoader
def crm = realm.world.@listeners.find { it.getClass().name == 'org.eclipse.sisu.plexus.ClassRealmManager' }
def locator = crm.@beanLocator
def keyClass = locator.getClass().classLoader.loadClass('com.google.inject.Key')
def lookup = { Class type ->
    def it = locator.locate(keyClass.get(type)).iterator()
    if (!it.hasNext()) throw new IllegalStateException("no Maven component " + type)
    it.next().getValue()
}
RepositorySystem system = lookup(RepositorySystem)
def session = lookup(org.apache.maven.plugin.LegacySupport).session
def rs = session.repositorySession
def lrm = rs.localRepositoryManager
File localBase = lrm.repository.basedir

// ---- 1a. type "aar" => file <a>-<v>.jar, on class paths (for the whole session) ----
def aarHandler = new DefaultArtifactHandler('aar')
aarHandler.extension = 'jar'
aarHandler.language = 'java'
aarHandler.addedToClasspath = true
lookup(ArtifactHandlerManager).addHandlers(['aar': aarHandler])
def registry = rs.artifactTypeRegistry

def localFile = { a -> new File(localBase, lrm.getPathForLocalArtifact(a)) }
def packagingOf = { a ->
    File pom = localFile(new DefaultArtifact(a.groupId, a.artifactId, '', 'pom', a.version))
    if (!pom.isFile()) return 'jar'
    def m = (pom.getText('UTF-8') =~ /(?s)<packaging>\s*([^<\s]+)\s*<\/packaging>/)
    m.find() ? m.group(1) : 'jar'
}
def keyOf = { a -> "${a.groupId}:${a.artifactId}:${a.extension}:${a.classifier}" as String }

// classes.jar (+ libs/*.jar) of an AAR as one jar; an AAR without classes gives an empty jar
def makeTwin = { File aar, File jar ->
    jar.parentFile.mkdirs()
    File tmp = new File(jar.path + '.tmp')
    def names = new HashSet()
    new ZipFile(aar).withCloseable { z ->
        tmp.withOutputStream { os ->
            def zos = new ZipOutputStream(os)
            z.entries().toList().findAll { it.name == 'classes.jar' || (it.name.startsWith('libs/') && it.name.endsWith('.jar')) }.each { e ->
                def zin = new ZipInputStream(z.getInputStream(e))
                def ie
                while ((ie = zin.nextEntry) != null) {
                    if (!names.add(ie.name)) continue
                    def ne = new ZipEntry(ie.name)
                    ne.time = ie.time
                    zos.putNextEntry(ne)
                    if (!ie.directory) zos << zin
                    zos.closeEntry()
                }
            }
            if (names.isEmpty()) { zos.putNextEntry(new ZipEntry('META-INF/')); zos.closeEntry() }
            zos.finish()
        }
    }
    if (!tmp.renameTo(jar)) throw new IOException("cannot write ${jar}")
}

def run = { List cmd ->
    def p = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
    def out = p.inputStream.getText('UTF-8')
    [p.waitFor(), out]
}

def modules = session.projects.findAll { it != project && it.packaging != 'pom' }
modules.each { mod ->
    long t0 = System.currentTimeMillis()
    def props = mod.properties
    def prop = { String k, String d -> (session.userProperties.getProperty(k) ?: props.getProperty(k) ?: d) }
    boolean verbose = prop('android.verbose', 'false').toBoolean()
    File manifestFile = new File(prop('android.manifest', "${mod.basedir}/src/main/AndroidManifest.xml"))
    if (!manifestFile.isFile()) { log.info("android: ${mod.artifactId}: no ${manifestFile}, skipped"); return }

    def newCollect = {
        def c = new CollectRequest()
        mod.dependencies.each { c.addDependency(RepositoryUtils.toDependency(it, registry)) }
        mod.dependencyManagement?.dependencies?.each { c.addManagedDependency(RepositoryUtils.toDependency(it, registry)) }
        c.repositories = mod.remoteProjectRepositories
        c
    }

    // ---- 2. versions: highest wins, AndroidX groups aligned ----
    // AndroidX POMs pin sibling artifacts with exact ranges like [2.6.1]; Maven's nearest-wins
    // then stops with "Could not resolve version conflict".
    if (prop('android.highestVersionWins', 'true').toBoolean()) {
        def alignGroups = prop('android.alignGroups', 'androidx.activity androidx.compose.animation androidx.compose.foundation androidx.compose.material androidx.compose.material3 androidx.compose.runtime androidx.compose.ui androidx.lifecycle androidx.navigation androidx.room androidx.savedstate androidx.sqlite').split(/[\s,]+/).findAll() as Set
        def userManaged = (mod.dependencyManagement?.dependencies ?: []).collect { keyOf(RepositoryUtils.toDependency(it, registry).artifact) } as Set
        def direct = mod.dependencies.collect { "${it.groupId}:${it.artifactId}" as String } as Set
        if (mod.model.dependencyManagement == null) mod.model.dependencyManagement = new org.apache.maven.model.DependencyManagement()
        def pins = [:]          // key -> Dependency we added
        def rsRaw = new DefaultRepositorySystemSession(rs)
        rsRaw.dependencyGraphTransformer = null     // keep every version in the graph
        def exists = [:]
        for (int round = 0; round < 5; round++) {
            def raw = system.collectDependencies(rsRaw, newCollect()).root
            def best = [:]
            def visited = Collections.newSetFromMap(new IdentityHashMap())
            def todo = new ArrayDeque(raw.children)
            while (!todo.isEmpty()) {
                def n = todo.pop()
                if (!visited.add(n)) continue
                todo.addAll(n.children)
                def k = keyOf(n.artifact)
                if (best[k] == null || n.version.compareTo(best[k].version) > 0) best[k] = n
            }
            def want = best.collectEntries { k, n -> [(k): n.artifact] }
            // align: every artifact of an aligned group at the group's highest version, if served
            def groupMax = [:]
            best.values().findAll { alignGroups.contains(it.artifact.groupId) }.each { n ->
                def g = n.artifact.groupId
                if (groupMax[g] == null || n.version.compareTo(groupMax[g]) > 0) groupMax[g] = n.version
            }
            want.each { k, a ->
                def gm = groupMax[a.groupId]
                if (gm == null || gm.toString() == a.version) return
                def cand = a.setVersion(gm.toString())
                def ek = keyOf(cand) + ':' + cand.version
                if (!exists.containsKey(ek)) {
                    try { system.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(cand, mod.remoteProjectRepositories, null)); exists[ek] = true }
                    catch (e) { exists[ek] = false }
                }
                if (exists[ek]) want[k] = cand
            }
            boolean changed = false
            want.each { k, a ->
                if (userManaged.contains(k) || direct.contains("${a.groupId}:${a.artifactId}" as String)) return
                def d = pins[k]
                if (d == null) {
                    d = new org.apache.maven.model.Dependency(groupId: a.groupId, artifactId: a.artifactId, version: a.version, type: a.extension)
                    if (a.classifier) d.classifier = a.classifier
                    mod.model.dependencyManagement.addDependency(d)
                    pins[k] = d
                    changed = true
                } else if (d.version != a.version) {
                    d.version = a.version
                    changed = true
                }
            }
            if (!changed) {
                want.each { k, a ->
                    if (direct.contains("${a.groupId}:${a.artifactId}" as String) && !userManaged.contains(k)) {
                        def dd = mod.dependencies.find { it.groupId == a.groupId && it.artifactId == a.artifactId }
                        if (dd?.version && dd.version != a.version)
                            log.warn("android: ${mod.artifactId}: ${a.groupId}:${a.artifactId} is declared at ${dd.version}, the graph asks for ${a.version}")
                    }
                }
                break
            }
        }
        log.info("android: ${mod.artifactId}: ${pins.size()} transitive versions pinned (highest wins, groups aligned)")
        if (verbose) pins.values().sort { it.managementKey }.each { log.info("  pin ${it.groupId}:${it.artifactId}:${it.version}") }
    }

    // ---- 1b. jars for AARs ----
    def collect = newCollect()
    def root = system.collectDependencies(rs, collect).root
    def nodes = []          // breadth-first: nearer dependencies first (their resources win)
    def seen = new HashSet()
    def queue = new ArrayDeque(root.children)
    while (!queue.isEmpty()) {
        def n = queue.poll()
        if (seen.add(keyOf(n.artifact))) { nodes << n; queue.addAll(n.children) }
    }
    def aars = []
    nodes.each { n ->
        def a = n.artifact
        if (a.extension != 'jar' || a.classifier || packagingOf(a) != 'aar') return
        def aarArt = new DefaultArtifact(a.groupId, a.artifactId, '', 'aar', a.version)
        File aarFile = localFile(aarArt)
        if (!aarFile.isFile()) aarFile = system.resolveArtifact(rs, new ArtifactRequest(aarArt, collect.repositories, null)).artifact.file
        File jarFile = localFile(a)
        if (!jarFile.isFile()) {
            makeTwin(aarFile, jarFile)
            lrm.add(rs, new LocalArtifactRegistration(a.setFile(jarFile)))
            if (verbose) log.info("  aar -> jar ${a}")
        }
        aars << [node: n, file: aarFile]
    }
    log.info("android: ${mod.artifactId}: ${nodes.size()} dependencies, ${aars.size()} AARs (classes as jars) in ${System.currentTimeMillis() - t0} ms")
    if (prop('android.report', 'false').toBoolean()) {
        nodes.each { n -> log.info(String.format("  %-8s %-4s %s", n.dependency.scope, packagingOf(n.artifact), n.artifact)) }
    }

    // ---- 3. resources ----
    if (!prop('android.resources', 'true').toBoolean()) return
    long t1 = System.currentTimeMillis()
    File buildDir = new File(mod.build.directory)
    File androidDir = new File(buildDir, 'android')
    File aarDir = new File(androidDir, 'aars')
    File appRes = new File(prop('android.resDirectory', "${mod.basedir}/src/main/res"))
    File appAssets = new File(prop('android.assetsDirectory', "${mod.basedir}/src/main/assets"))
    File frameworkRes = new File(prop('android.frameworkRes', '/usr/share/android-framework-res/framework-res.apk'))
    String aapt = prop('android.aapt', 'aapt')
    File genDir = new File(buildDir, 'generated-sources/android-r')
    File testCfgDir = new File(buildDir, 'generated-test-resources/android')
    androidDir.mkdirs()
    if (!frameworkRes.isFile()) throw new IllegalStateException("${frameworkRes} missing: apt-get install aapt android-framework-res")

    // android: attrs that framework-res.apk (Android 10) knows
    File attrsFile = new File(androidDir, 'framework-attrs.txt')
    if (!attrsFile.isFile() || attrsFile.lastModified() < frameworkRes.lastModified()) {
        def (rc, out) = run([aapt, 'dump', 'resources', frameworkRes.path])
        if (rc != 0) throw new IllegalStateException("aapt dump failed: " + out.take(2000))
        def names = new TreeSet()
        (out =~ /spec resource 0x[0-9a-f]+ android:attr\/([A-Za-z0-9_]+)/).each { names << it[1] }
        attrsFile.text = names.join('\n')
    }
    Set frameworkAttrs = attrsFile.readLines() as Set

    // aapt v1 vs. AAR resources written for aapt2 and newer SDKs:
    //  <id name="x"/> is aapt2 syntax -> <item type="id" name="x"/>;
    //  android: attrs unknown to framework-res.apk (android:lStar, ...) are dropped
    def sanitize = { File f ->
        String t = f.getText('UTF-8')
        String o = t
        if (f.parentFile.name.startsWith('values')) {
            o = o.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            o = o.replaceAll(/<attr\s+name="android:([A-Za-z0-9_]+)"\s*\/>/) { all, n -> frameworkAttrs.contains(n) ? all : '' }
            o = o.replaceAll(/(?s)<item\s+name="android:([A-Za-z0-9_]+)"\s*>.*?<\/item>/) { all, n -> frameworkAttrs.contains(n) ? all : '' }
        } else {
            o = o.replaceAll(/\s+android:([A-Za-z0-9_]+)="[^"]*"/) { all, n -> frameworkAttrs.contains(n) ? all : '' }
        }
        if (o != t) f.setText(o, 'UTF-8')
    }
    def unzipTo = { File zip, File dest, Closure want ->
        new ZipFile(zip).withCloseable { z ->
            z.entries().each { e ->
                if (e.directory || !want(e.name)) return
                File out = new File(dest, e.name)
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << z.getInputStream(e) }
            }
        }
    }

    def libs = []
    aars.each { rec ->
        def a = rec.node.artifact
        if (rec.node.dependency.scope in ['provided', 'system']) return
        File dir = new File(aarDir, "${a.groupId}/${a.artifactId}-${a.version}")
        if (!new File(dir, '.done').isFile()) {
            dir.deleteDir()
            unzipTo(rec.file, dir) { String name -> name == 'AndroidManifest.xml' || name == 'R.txt' || name.startsWith('res/') || name.startsWith('assets/') }
            File res = new File(dir, 'res')
            if (res.isDirectory()) res.eachFileRecurse(groovy.io.FileType.FILES) { if (it.name.endsWith('.xml')) sanitize(it) }
            new File(dir, '.done').text = ''
        }
        File m = new File(dir, 'AndroidManifest.xml')
        String pkg = null
        if (m.isFile()) { def mm = (m.getText('UTF-8') =~ /package="([^"]+)"/); if (mm.find()) pkg = mm.group(1) }
        File rtxt = new File(dir, 'R.txt')
        libs << [artifact: a, pkg: pkg, hasR: rtxt.isFile() && rtxt.length() > 0,
                 res: new File(dir, 'res'), assets: new File(dir, 'assets'), manifest: m]
    }

    // manifest merge (small): library <application> components and permissions join the app's;
    // same-named elements merge their children (meta-data); tools:node="remove" drops one
    def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance()
    dbf.namespaceAware = true
    def ANDROID = 'http://schemas.android.com/apk/res/android'
    def TOOLS = 'http://schemas.android.com/tools'
    def appDoc = dbf.newDocumentBuilder().parse(manifestFile)
    def appRoot = appDoc.documentElement
    String namespace = prop('android.namespace', appRoot.getAttribute('package'))
    String appId = prop('android.applicationId', namespace)
    def kids = { el, String tag = null -> (0..<el.childNodes.length).collect { el.childNodes.item(it) }.findAll { it.nodeType == org.w3c.dom.Node.ELEMENT_NODE && (tag == null || it.tagName == tag) } }
    def appApp = kids(appRoot, 'application')[0]
    if (appApp == null) { appApp = appDoc.createElement('application'); appRoot.appendChild(appApp) }
    def nameOf = { el -> el.getAttributeNS(ANDROID, 'name') }
    def removed = kids(appApp).findAll { it.getAttributeNS(TOOLS, 'node') == 'remove' }.collect { "${it.tagName}|${nameOf(it)}" as String } as Set
    def mergeInto
    mergeInto = { parent, libEl ->
        def same = kids(parent, libEl.tagName).find { nameOf(it) && nameOf(it) == nameOf(libEl) }
        if (same == null) {
            if (!removed.contains("${libEl.tagName}|${nameOf(libEl)}" as String)) parent.appendChild(appDoc.importNode(libEl, true))
        } else kids(libEl).each { c -> if (nameOf(c)) mergeInto(same, c) }
    }
    if (prop('android.mergeManifests', 'true').toBoolean()) {
        libs.each { lib ->
            if (!lib.manifest.isFile()) return
            def root2 = dbf.newDocumentBuilder().parse(lib.manifest).documentElement
            kids(root2, 'uses-permission').each { p ->
                if (!kids(appRoot, 'uses-permission').any { nameOf(it) == nameOf(p) }) appRoot.insertBefore(appDoc.importNode(p, true), appApp)
            }
            kids(root2, 'application').each { la -> kids(la).each { c -> mergeInto(appApp, c) } }
        }
    }
    kids(appApp).findAll { it.getAttributeNS(TOOLS, 'node') == 'remove' }.each { appApp.removeChild(it) }
    def strip
    strip = { el ->
        def attrs = el.attributes
        // tools: attributes, and android: attributes that aapt v1's framework-res.apk lacks (API 30+)
        (0..<attrs.length).collect { attrs.item(it) }.findAll { it.namespaceURI == TOOLS || (it.namespaceURI == ANDROID && !frameworkAttrs.contains(it.localName)) }.each { el.removeAttributeNode(it) }
        kids(el).each { strip(it) }
    }
    strip(appRoot)
    appRoot.removeAttribute('xmlns:tools')
    appRoot.setAttribute('package', namespace)
    def dropBlank
    dropBlank = { node ->
        (0..<node.childNodes.length).collect { node.childNodes.item(it) }.each { c ->
            if (c.nodeType == org.w3c.dom.Node.TEXT_NODE && !c.nodeValue.trim()) node.removeChild(c)
            else if (c.nodeType == org.w3c.dom.Node.ELEMENT_NODE) dropBlank(c)
        }
    }
    dropBlank(appRoot)
    def tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer()
    tf.setOutputProperty('{http://xml.apache.org/xslt}indent-amount', '4')
    tf.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, 'yes')
    def sw = new StringWriter()
    tf.transform(new javax.xml.transform.dom.DOMSource(appDoc), new javax.xml.transform.stream.StreamResult(sw))
    File mergedManifest = new File(androidDir, 'AndroidManifest.xml')
    mergedManifest.setText(sw.toString().replace('${applicationId}', appId), 'UTF-8')

    // merged assets (libraries, then the app's on top)
    File mergedAssets = new File(androidDir, 'assets')
    mergedAssets.deleteDir(); mergedAssets.mkdirs()
    (libs.reverse().collect { it.assets } + [appAssets]).each { d ->
        if (d.isDirectory()) d.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            File dst = new File(mergedAssets, d.toPath().relativize(f.toPath()).toString()); dst.parentFile.mkdirs(); dst.bytes = f.bytes
        }
    }

    File apk = new File(androidDir, 'resources.ap_')
    File rawR = new File(androidDir, 'r-src')
    // app R: a committed R.java wins (its ids must match the apk), else aapt's own
    String nsPath = namespace.replace('.', '/')
    File genAppR = new File(rawR, "${nsPath}/R.java")
    def committedR = (mod.compileSourceRoots + ["${mod.basedir}/src/main/java".toString()]).collect { new File(it, "${nsPath}/R.java") }.find { it.isFile() }
    def parseR = { File f ->
        def ids = [:]
        String cls = null
        f.eachLine('UTF-8') { line ->
            def mc = line =~ /class\s+(\w+)\s*\{/
            if (mc.find() && mc.group(1) != 'R') cls = mc.group(1)
            def mf = line =~ /static\s+(?:final\s+)?int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/
            if (mf.find() && cls) ids["${cls}.${mf.group(1)}" as String] = Long.decode(mf.group(2)).intValue()
        }
        ids
    }

    // ids of a committed R.java are kept by a public.xml: the app's own res/values/public.xml, or,
    // when it has none, one generated here from R.java (names matched against the app's res/)
    File resForAapt = appRes
    if (committedR != null && appRes.isDirectory() && !new File(appRes, 'values/public.xml').isFile()
            && prop('android.publicXmlFromR', 'true').toBoolean()) {
        def names = [:].withDefault { [] as Set }      // type -> resource names in the app's res
        def tagType = [string: 'string', style: 'style', color: 'color', dimen: 'dimen', bool: 'bool', integer: 'integer',
                       array: 'array', 'string-array': 'array', 'integer-array': 'array', plurals: 'plurals', attr: 'attr', fraction: 'fraction']
        appRes.eachDir { d ->
            String type = d.name.split('-')[0]
            d.eachFile(groovy.io.FileType.FILES) { f ->
                if (type == 'values') {
                    (f.getText('UTF-8') =~ /<(string-array|integer-array|[a-z]+)\b([^>]*?)\bname="([^"]+)"/).each { all, tag, attrs, n ->
                        def mt = (attrs =~ /type="([^"]+)"/)
                        String t = tag == 'item' && mt.find() ? mt.group(1) : tagType[tag]
                        if (t) names[t] << n
                    }
                    (f.getText('UTF-8') =~ /@\+id\/([A-Za-z0-9_.]+)/).each { all, n -> names['id'] << n }
                } else {
                    names[type] << f.name.replaceAll(/(\.9)?\.[^.]+$/, '')
                    (f.getText('ISO-8859-1') =~ /@\+id\/([A-Za-z0-9_.]+)/).each { all, n -> names['id'] << n }
                }
            }
        }
        def sb = new StringBuilder('<?xml version="1.0" encoding="utf-8"?>\n<!-- generated from ' + committedR + ' -->\n<resources>\n')
        int matched = 0
        parseR(committedR).each { key, id ->
            def (type, field) = key.split('\\.', 2)
            String n = names[type].find { it.replace('.', '_') == field }
            if (n != null) { sb << "    <public type=\"${type}\" name=\"${n}\" id=\"0x${Integer.toHexString(id)}\"/>\n"; matched++ }
        }
        sb << '</resources>\n'
        resForAapt = new File(androidDir, 'app-res')
        resForAapt.deleteDir()
        appRes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            File dst = new File(resForAapt, appRes.toPath().relativize(f.toPath()).toString())
            dst.parentFile.mkdirs(); dst.bytes = f.bytes
        }
        new File(resForAapt, 'values').mkdirs()
        new File(resForAapt, 'values/public.xml').setText(sb.toString(), 'UTF-8')
        log.info("android: ${mod.artifactId}: public.xml generated from R.java (${matched} ids)")
    }

    // aapt: app res first (wins), then libraries nearest first; R for every library package
    rawR.deleteDir(); rawR.mkdirs()
    def extraPkgs = libs.findAll { it.hasR && it.pkg && it.pkg != namespace }.collect { it.pkg }.unique()
    def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
               '-M', mergedManifest, '-I', frameworkRes, '-F', apk, '-J', rawR, '--custom-package', namespace]
    if (resForAapt.isDirectory()) cmd += ['-S', resForAapt]
    libs.each { if (it.res.isDirectory()) cmd += ['-S', it.res] }
    if (mergedAssets.list()) cmd += ['-A', mergedAssets]
    if (extraPkgs) cmd += ['--extra-packages', extraPkgs.join(':')]
    def (rc, out) = run(cmd)
    if (rc != 0 || verbose) log.info("aapt: " + cmd.join(' ') + "\n" + out)
    if (rc != 0) throw new IllegalStateException("aapt failed (exit ${rc}), see above")

    if (committedR != null) {
        def want = parseR(committedR)
        def got = parseR(genAppR)
        def bad = want.findAll { k, v -> got[k] != v }
        genAppR.delete()
        if (bad) {
            def msg = "android: committed ${committedR} disagrees with the resources apk on ${bad.size()} of ${want.size()} ids, e.g. " +
                bad.take(8).collect { k, v -> "${k}: R.java 0x${Integer.toHexString(v)}, apk ${got[k] == null ? 'missing' : '0x' + Integer.toHexString(got[k])}" }.join('; ')
            if (prop('android.checkRIds', 'true').toBoolean()) throw new IllegalStateException(msg + " (fix res/values/public.xml, or -Dandroid.checkRIds=false)")
            log.warn(msg)
        } else log.info("android: ${mod.artifactId}: committed R.java matches the resources apk (${want.size()} ids)")
    }
    // copy generated R sources only when changed (keeps incremental compiles quiet)
    genDir.mkdirs()
    def keep = new HashSet()
    rawR.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        String rel = rawR.toPath().relativize(f.toPath()).toString()
        keep << rel
        File dst = new File(genDir, rel)
        if (!dst.isFile() || dst.text != f.text) { dst.parentFile.mkdirs(); dst.text = f.text }
    }
    genDir.eachFileRecurse(groovy.io.FileType.FILES) { f -> if (!keep.contains(genDir.toPath().relativize(f.toPath()).toString())) f.delete() }
    mod.addCompileSourceRoot(genDir.path)

    // Robolectric reads com/android/tools/test_config.properties from the test class path
    File cfg = new File(testCfgDir, 'com/android/tools/test_config.properties')
    cfg.parentFile.mkdirs()
    // (Robolectric 4.18.1 reads exactly these three keys; assets travel inside the apk)
    def cfgText = ["android_merged_manifest=${mergedManifest.absolutePath}",
                   "android_resource_apk=${apk.absolutePath}",
                   "android_custom_package=${namespace}"].join('\n') + '\n'
    if (!cfg.isFile() || cfg.text != cfgText) cfg.text = cfgText
    def testRes = new org.apache.maven.model.Resource()
    testRes.directory = testCfgDir.path
    mod.addTestResource(testRes)
    log.info("android: ${mod.artifactId}: ${libs.count { it.res.isDirectory() }} library res dirs, ${extraPkgs.size()} library R classes, resources apk ${apk.length() >> 10} KiB in ${System.currentTimeMillis() - t1} ms")
}

return null  // (maven-scripting-plugin logs a non-null result)
