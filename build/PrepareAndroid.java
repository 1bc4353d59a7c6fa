/*
 * Reads the two AAR lists that Maven wrote into BUILD_DIR, then works in a fixed order. First each
 * AAR is unpacked and its XML resources are patched in place. Then aapt runs over the app's
 * resources and the patched library ones. Last, the library R classes are generated. That order
 * matters: aapt must see the patched files, and the library R classes are built from the R.txt
 * that aapt writes into GEN. The static TARGET and GEN are set at the start of main, and unpack
 * and writeR resolve their paths against them.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by Maven in generate-sources): unpacks the library AARs that Maven resolved,
 * puts their classes on the class path (target/classes, or target/test-classes for test-only AARs),
 * rewrites the few library resources that Debian's aapt v1 rejects, runs aapt to make the app's R
 * and target/resources.ap_, and writes each library's R class from its R.txt with the app's values.
 * Usage: java build/PrepareAndroid.java BUILD_DIR framework-res.apk
 */
public class PrepareAndroid {

    static Path TARGET;
    static Path GEN;

    public static void main(String[] args) throws Exception {
        TARGET = Paths.get(args[0]);
        GEN = TARGET.resolve("generated-sources/r");
        String framework = args[1];
        List<String> mainAars = readList(TARGET.resolve("aar-main.txt"));
        List<String> testAars = readList(TARGET.resolve("aar-test.txt"));
        // An AAR named in both lists is unpacked only into classes, and only as a main library, so
        // its resources reach aapt and its R is generated.
        testAars.removeAll(mainAars);

        // Only main AARs are kept here: their res folders go to aapt and their R.txt files are
        // read, while test AARs add classes only.
        List<Path> libs = new ArrayList<>();
        for (String aar : mainAars) {
            libs.add(unpack(Paths.get(aar), TARGET.resolve("classes")));
        }
        for (String aar : testAars) {
            unpack(Paths.get(aar), TARGET.resolve("test-classes"));
        }

        // -m makes aapt create the package folders under -J, and --auto-add-overlay lets library
        // resources that the app lacks be added rather than rejected.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-I", framework, "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        if (Files.isDirectory(Paths.get("src/main/assets"))) {
            cmd.addAll(List.of("-A", "src/main/assets"));
        }
        // Library folders follow the app's -S, and aapt v1 takes the first match from left to
        // right, so app resources override library ones.
        for (Path lib : libs) {
            if (Files.isDirectory(lib.resolve("res"))) {
                cmd.addAll(List.of("-S", lib.resolve("res").toString()));
            }
        }
        Files.createDirectories(GEN);
        cmd.addAll(List.of("-J", GEN.toString(), "--output-text-symbols", GEN.toString(),
                "-F", TARGET.resolve("resources.ap_").toString()));
        // inheritIO puts aapt's output in the build log, and a non-zero exit stops the build
        // before the missing R.txt would be read.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Map<String, String> appValues = new HashMap<>();
        // Each R.txt line is "type kind name value", for example "int string title 0x7f0e0001",
        // keyed here as "string title"; the split limit of 4 keeps a spaced int[] value whole.
        for (String line : Files.readAllLines(GEN.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            appValues.put(f[1] + " " + f[2], line);
        }
        // TreeMap keeps packages and, inside them, kinds in sorted order, so the generated files
        // come out the same on every run.
        Map<String, Map<String, Set<String>>> byPackage = new java.util.TreeMap<>();
        for (Path lib : libs) {
            collectLibraryR(lib, appValues, byPackage);
        }
        for (Map.Entry<String, Map<String, Set<String>>> pkg : byPackage.entrySet()) {
            writeR(pkg.getKey(), pkg.getValue());
        }
    }

    /**
     * The file holds one list joined by the platform path separator, for example "a.aar:b.aar"
     * gives [a.aar, b.aar]; a missing file gives an empty list and blank items are dropped.
     */
    static List<String> readList(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        if (Files.exists(file)) {
            for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
                if (!s.isBlank()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** Unzips the AAR into target/aar/NAME, and its jars into classesDir; returns the unpacked folder. */
    static Path unpack(Path aar, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = TARGET.resolve("aar").resolve(name);
        unzip(Files.newInputStream(aar), dir);
        try (Stream<Path> jars = Files.walk(dir)) {
            for (Path jar : jars.filter(j -> j.toString().endsWith(".jar")).toArray(Path[]::new)) {
                unzip(Files.newInputStream(jar), classesDir);
            }
        }
        // Resources are patched in the unpacked copy here, before main hands the res folders to
        // aapt.
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) {
            try (Stream<Path> files = Files.walk(res)) {
                for (Path f : files.filter(x -> x.toString().endsWith(".xml")).toArray(Path[]::new)) {
                    fixResource(f);
                }
            }
        }
        return dir;
    }

    /**
     * Folders are made from each file's parent path, so directory entries are skipped; META-INF
     * and a root module-info.class are left out of the merged class folder. REPLACE_EXISTING lets
     * a rerun, or a later jar with the same class, overwrite earlier output.
     */
    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/") || e.getName().equals("module-info.class")) {
                    continue;
                }
                Path out = dir.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * DOTALL and the reluctant .*? make each match exactly one declare-styleable block, even
     * across lines.
     */
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable.*?</declare-styleable>");
    /**
     * The lookahead requires name="android: before the tag's '>'; group 1 keeps the rest, so
     * `<attr name="android:textSize" format="dimension"/>` becomes `<attr
     * name="android:textSize"/>`.
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr (?=[^>]*name=\"android:)([^>]*?)\\s*format=\"[^\"]*\"");

    /** The library resources that aapt v1 rejects, rewritten in the unpacked copy. */
    static void fixResource(Path f) throws IOException {
        String s = Files.readString(f, StandardCharsets.UTF_8);
        String t = s;
        // The folder name picks the rule: values* folders get the id and styleable rewrites,
        // layout* folders the id reference rewrite.
        if (f.getParent().getFileName().toString().startsWith("values")) {
            // `<id name="x"/>` becomes `<item type="id" name="x"/>`.
            t = t.replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            Matcher m = STYLEABLE.matcher(t);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // Only the text inside styleable blocks is rewritten; quoteReplacement stops '$'
                // or '\' in a block from being read as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(ANDROID_ATTR_FORMAT.matcher(m.group()).replaceAll("<attr $1")));
            }
            m.appendTail(sb);
            t = sb.toString();
        } else if (f.getParent().getFileName().toString().startsWith("layout")) {
            // "@+id/" makes aapt create an id that the layout only refers to.
            t = t.replace("\"@id/", "\"@+id/");
        }
        // Unchanged files are not rewritten.
        if (!t.equals(s)) {
            Files.writeString(f, t, StandardCharsets.UTF_8);
        }
    }

    /** Collects the library's R entries: the names in its R.txt, with the values that aapt gave the app. */
    static void collectLibraryR(Path lib, Map<String, String> appValues, Map<String, Map<String, Set<String>>> byPackage) throws IOException {
        Path rtxt = lib.resolve("R.txt");
        Path manifest = lib.resolve("AndroidManifest.xml");
        // An AAR without R.txt or manifest gets no R class.
        if (!Files.exists(rtxt) || !Files.exists(manifest)) {
            return;
        }
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        // An entry naming the app's own package is skipped, since aapt already wrote that R
        // through -J.
        if (!m.find() || m.group(1).equals("com.caldemex")) {
            return;
        }
        // AARs that share a package merge into one map and so one R class.
        Map<String, Set<String>> byType = byPackage.computeIfAbsent(m.group(1), k -> new java.util.TreeMap<>());
        for (String line : Files.readAllLines(rtxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 3) {
                continue;
            }
            // Names that the app's R.txt lacks are dropped, and every value comes from the app's
            // numbering, not the library's.
            String app = appValues.get(f[1] + " " + f[2]);
            if (app == null) {
                continue;
            }
            String[] a = app.split(" ", 4);
            // Example: the app line "int string title 0x7f0e0001" gives "public static final int
            // title = 0x7f0e0001;".
            String decl = "        public static " + (a[0].equals("int[]") ? "final int[] " : "final int ") + a[2]
                    + " = " + (a[0].equals("int[]") ? a[3].replace("{", "{ ").trim() : a[3]) + ";";
            // A LinkedHashSet removes a declaration repeated by several AARs of one package and
            // keeps R.txt order.
            byType.computeIfAbsent(a[1], k -> new LinkedHashSet<>()).add(decl);
        }
    }

    /**
     * Writes GEN/<package path>/R.java with one nested class per kind, each holding its
     * declarations.
     */
    static void writeR(String pkg, Map<String, Set<String>> byType) throws IOException {
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Set<String>> e : byType.entrySet()) {
            sb.append("    public static final class ").append(e.getKey()).append(" {\n");
            for (String d : e.getValue()) {
                sb.append(d).append('\n');
            }
            sb.append("    }\n");
        }
        sb.append("}\n");
        Path out = GEN.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
    }
}
