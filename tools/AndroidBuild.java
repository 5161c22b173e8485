/*
 * Prepares an Android project for a plain Maven build. main unpacks each AAR under target/aar/main
 * into target/classes and a per-library res copy, and collects each library's R.txt names by
 * package. It then patches those copies, runs aapt once over the app res plus every copy, and
 * turns aapt's R.txt into one compiled R class per collected package. AARs found only under
 * target/aar/test contribute classes alone. Order matters: fixRes must finish before aapt reads
 * the copies, and writeLibraryR needs the R.txt that only the aapt run creates.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * The Android steps Maven lacks, run by exec-maven-plugin before compiling (no Gradle or SDK here):
 * AAR classes onto the classpath, Debian's aapt over the app's res and fixed copies of the libraries'
 * res, a non-transitive R class per library package, and Robolectric's test_config.properties.
 * Usage: java tools/AndroidBuild.java <basedir>
 */
public class AndroidBuild {
    /**
     * Passed to aapt with -I so that android: attributes and framework resources referenced by the
     * res dirs resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** Packages whose R is committed in src/main/java. */
    static final Set<String> OWN_R = Set.of("kr.melnetra.cclive", "androidx.viewpager");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resOut = target.resolve("lib-res"), aaptOut = target.resolve("aapt");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        // Both output trees are wiped so res from AARs that are gone does not linger; unpack's
        // Files.copy has no REPLACE_EXISTING, so a leftover res tree would make it throw
        // FileAlreadyExistsException.
        deleteTree(resOut);
        deleteTree(aaptOut);
        Files.createDirectories(aaptOut);

        // File names of main AARs, so a test AAR with the same file name is not unpacked a second
        // time into test-classes.
        Set<String> mainNames = new TreeSet<>();
        // The app's own res is the first -S, and aapt gives the leftmost match precedence, so app
        // resources win over library ones.
        List<String> resDirs = new ArrayList<>(List.of("-S", base.resolve("src/main/res").toString()));
        // Keyed by library package and sorted, so several AARs with one package merge into a
        // single list and R sources come out in a stable order.
        Map<String, List<String[]>> libSymbols = new TreeMap<>();
        for (Path aar : list(target.resolve("aar/main"))) {
            String name = aar.getFileName().toString();
            mainNames.add(name);
            unpack(aar, classes, resOut.resolve(name), libSymbols);
            // AARs without a res folder add no -S entry.
            if (Files.isDirectory(resOut.resolve(name).resolve("res"))) {
                fixRes(resOut.resolve(name).resolve("res"));
                resDirs.add("-S");
                resDirs.add(resOut.resolve(name).resolve("res").toString());
            }
        }
        for (Path aar : list(target.resolve("aar/test")))
            if (!mainNames.contains(aar.getFileName().toString())) unpack(aar, testClasses, null, null);

        // --auto-add-overlay lets later -S dirs add resources the earlier ones lack instead of
        // failing.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
            "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK));
        cmd.addAll(resDirs);
        // -F writes the resource package that the test config points at, and --output-text-symbols
        // writes the R.txt that writeLibraryR reads.
        cmd.addAll(List.of("-F", target.resolve("resources.ap_").toString(), "-J", aaptOut.toString(),
            "--output-text-symbols", aaptOut.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit stops the build before any library R is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Library R fields take the IDs aapt assigned across the merged set, so they match the
        // packaged resources.
        writeLibraryR(aaptOut.resolve("R.txt"), libSymbols, target.resolve("lib-r"), classes);

        // Written under test-classes so it sits on the test classpath.
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
            + target.resolve("resources.ap_") + "\nandroid_custom_package=kr.melnetra.cclive\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory yields an empty list. Sorting makes the unpack order, and so which
        // jar's copy of a class survives, repeatable.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Classes (classes.jar, libs/*.jar) into classesDir; res/ and R.txt names kept when resDir is given. */
    static void unpack(Path aar, Path classesDir, Path resDir, Map<String, List<String[]>> symbols)
            throws IOException {
        // Stays null when the manifest has no package attribute; the library's names are then
        // dropped.
        String pkg = null;
        List<String[]> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unjar(in, classesDir); }
                } else if (resDir != null && n.startsWith("res/")) {
                    // Entry names keep their res/ prefix, so files land under resDir/res.
                    Path out = resDir.resolve(n);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out); }
                } else if (resDir != null && n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                    if (m.find()) pkg = m.group(1);
                } else if (resDir != null && n.equals("R.txt")) {
                    for (String line : read(zip, e).split("\n")) {
                        // A line such as "int[] styleable Foo { 0x1, 0x2 }" gives type int[], kind
                        // styleable and name Foo. The library's own values are discarded because
                        // aapt renumbers them, and blank lines have one field and are skipped.
                        String[] f = line.trim().split(" ", 4);
                        if (f.length >= 3) names.add(new String[] { f[0], f[1], f[2] });
                    }
                }
            }
        }
        // No symbols are kept for packages whose R is committed, packages without a manifest
        // package, or AARs without names.
        if (symbols != null && pkg != null && !names.isEmpty() && !OWN_R.contains(pkg))
            symbols.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(names);
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // && binds tighter than ||, so directory entries and META-INF signature .SF files are
            // skipped; everything else is copied.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
            Path out = dir.resolve(e.getName()).normalize();
            Files.createDirectories(out.getParent());
            // When two jars hold the same class, the last one unpacked wins.
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** What aapt v1 (Android 10) refuses in today's library res, changed in the copies only. */
    static void fixRes(Path res) throws IOException {
        Pattern newQualifier = Pattern.compile(".*-v(\\d+)$");
        for (Path d : list2(res)) {
            Matcher m = newQualifier.matcher(d.getFileName().toString());
            // Drops folders with an API qualifier of 30 or more, e.g. values-v31 goes and
            // values-v29 stays.
            if (m.matches() && Integer.parseInt(m.group(1)) >= 30) deleteTree(d);
        }
        // Macros are gathered from every file first, so a reference resolves even when its macro
        // is defined in another file.
        Map<String, String> macros = new HashMap<>();
        // Matches only macros whose body holds no child element.
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String x = Files.readString(f);
            Matcher m = macro.matcher(x);
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        for (Path f : files) {
            // Definitions are removed and references are inlined; with <macro
            // name="m">@dimen/x</macro>, "@macro/m" becomes "@dimen/x", as an attribute value or
            // as element text.
            String x = Files.readString(f), y = macro.matcher(x).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet())
                y = y.replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"")
                     .replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
            // Values files get <id/> as <item type="id">, format dropped from android: attr
            // references, percent dimens as items, and lStar as a local float attr.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                y = y.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                     .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                     .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
                     .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>")
                     .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            } else {
                // In layouts and other non-values files, @id references become @+id, so ids
                // declared nowhere else are created.
                y = y.replace("\"@id/", "\"@+id/");
            }
            // Only files that changed are rewritten.
            if (!y.equals(x)) Files.writeString(f, y);
        }
    }

    static List<Path> list2(Path dir) throws IOException {
        // Unlike list, this is unfiltered and throws on a missing directory; fixRes only calls it
        // after main has checked that the res folder exists.
        try (Stream<Path> s = Files.list(dir)) { return s.collect(Collectors.toList()); }
    }

    /** One R per library package: the names from its own R.txt, the numbers aapt gave them. */
    static void writeLibraryR(Path rTxt, Map<String, List<String[]>> libSymbols, Path srcDir, Path classes)
            throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            // Key is kind/name, e.g. "color/foo", mapped to aapt's value text; lines with fewer
            // than four fields are skipped.
            if (f.length == 4) values.put(f[1] + "/" + f[2], f[3]);
        }
        // The generated source tree is wiped so packages no longer present leave no R.java behind.
        deleteTree(srcDir);
        List<File> sources = new ArrayList<>();
        for (Map.Entry<String, List<String[]>> lib : libSymbols.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            Set<String> done = new HashSet<>();
            for (String[] s : lib.getValue()) {
                String v = values.get(s[1] + "/" + s[2]);
                // Names aapt did not assign are dropped, and a name listed by several AARs of one
                // package is written once.
                if (v == null || !done.add(s[1] + "/" + s[2])) continue;
                // R.txt gives arrays as brace lists, so the prefix turns them into a Java array
                // initializer.
                if (s[0].equals("int[]")) v = "new int[] " + v;
                types.computeIfAbsent(s[1], k -> new StringBuilder())
                    .append("    public static ").append(s[0]).append(' ').append(s[2]).append(" = ").append(v).append(";\n");
            }
            // One nested class per resource kind, in sorted order.
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            Path out = srcDir.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.append("}\n"));
            sources.add(out.toFile());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // Compiled straight into target/classes beside the unpacked library classes.
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn"), null,
                fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("library R classes failed to compile");
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their parent directories.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
