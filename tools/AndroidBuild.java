// The Android part of the Maven build (run by exec-maven-plugin in generate-sources), since there is no
// Android Gradle plugin here: unpacks the AARs, links every resource with Debian's aapt v1, writes the R
// classes and Robolectric's test_config.properties.
//
// java tools/AndroidBuild.java <basedir> <aar classpath file>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    /**
     * Framework resources that aapt links against through -I, so android: resources and attributes
     * resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * A library whose manifest declares this package gets no R class from writeLibraryR, because
     * aapt's -J output already holds the app's R; Robolectric is given this package too.
     */
    static final String APP_PACKAGE = "com.zenvoto.mobile_terminal";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(classes);

        // The second argument names a file holding one classpath string; trim drops a trailing
        // newline, and only entries ending in .aar are used.
        String cp = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8).trim();
        List<Path> aars = new ArrayList<>();
        for (String p : cp.split(File.pathSeparator)) if (p.endsWith(".aar")) aars.add(Paths.get(p));

        List<Path> resDirs = new ArrayList<>();
        Map<String, List<Path>> libRTxt = new TreeMap<>();
        for (Path aar : aars) {
            Path out = target.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
            // The .done marker is made last, so unpacking, copying classes and rewriting happen
            // once per AAR; a run that fails midway redoes them, while an AAR with an unchanged
            // file name is not unpacked again.
            if (!Files.exists(out.resolve(".done"))) {
                unzip(aar, out);
                Path jar = out.resolve("classes.jar");
                // Library classes land straight in target/classes, where a later jar overwrites a
                // same-named file from an earlier one.
                if (Files.exists(jar)) unzip(jar, classes);
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                    for (Path l : s.collect(Collectors.toList())) if (l.toString().endsWith(".jar")) unzip(l, classes);
                }
                if (Files.isDirectory(out.resolve("res"))) rewriteForAapt1(out.resolve("res"));
                Files.createFile(out.resolve(".done"));
            }
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
            Path rTxt = out.resolve("R.txt");
            // An empty R.txt declares nothing and is skipped; AARs sharing a package add to one
            // list and so end up in one R class.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
                if (pkg != null && !pkg.equals(APP_PACKAGE)) libRTxt.computeIfAbsent(pkg, k -> new ArrayList<>()).add(rTxt);
            }
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path symbols = target.resolve("symbols");
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(rDir);
        Files.createDirectories(symbols);
        // -m writes R.java into package folders under -J, and --auto-add-overlay lets a later -S
        // folder add resources the earlier ones lack.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", rDir.toString(), "-F", apk.toString(),
                "--output-text-symbols", symbols.toString()));
        // The app's folder goes first because aapt lets the leftmost -S copy of a resource win, so
        // app resources override library ones.
        if (Files.isDirectory(appRes)) cmd.addAll(Arrays.asList("-S", appRes.toString()));
        for (Path r : resDirs) cmd.addAll(Arrays.asList("-S", r.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before any library R class is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // A symbols line reads type, resource type, name, value: "int string app_name
            // 0x7f0b0001" gives key "string app_name" and value "int 0x7f0b0001"; the limit of 4
            // keeps a styleable's "{ ... }" value whole.
            String[] f = line.split(" ", 4);
            if (f.length == 4) ids.put(f[1] + " " + f[2], f[0] + " " + f[3]);
        }
        for (Map.Entry<String, List<Path>> lib : libRTxt.entrySet()) writeLibraryR(rDir, lib.getKey(), lib.getValue(), ids);

        Path testClasses = target.resolve("test-classes/com/android/tools");
        Files.createDirectories(testClasses);
        Path assets = target.resolve("assets");
        Files.createDirectories(assets);
        // Robolectric reads com/android/tools/test_config.properties from the test classpath to
        // find the manifest, assets and linked resources; the assets folder is created so that
        // path exists.
        Files.write(testClasses.resolve("test_config.properties"), Arrays.asList(
                "android_merged_manifest=" + manifest,
                "android_merged_assets=" + assets,
                "android_resource_apk=" + apk,
                "android_custom_package=" + APP_PACKAGE));
    }

    /** aapt v1 rejects three AAPT2-only constructs that the AARs carry. */
    static void rewriteForAapt1(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                String fixed;
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    // Drops format from an <attr> naming an android: attribute when name comes
                    // first; the next pattern covers format first, so <attr format="color"
                    // name="android:textColor"/> becomes <attr name="android:textColor"/>.
                    fixed = fixed.replaceAll("(<attr[^>]*name=\"android:[^\"]+\"[^>]*?)\\s+format=\"[^\"]*\"", "$1");
                    fixed = fixed.replaceAll("(<attr[^>]*?)\\s+format=\"[^\"]*\"([^>]*name=\"android:[^\"]+\")", "$1$2");
                } else {
                    // Outside values folders an attribute value "@id/x" becomes "@+id/x", so the
                    // id is created where it is referenced.
                    fixed = text.replaceAll("\"@id/", "\"@+id/");
                }
                if (!fixed.equals(text)) Files.write(f, fixed.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void writeLibraryR(Path rDir, String pkg, List<Path> rTxts, Map<String, String> ids) throws IOException {
        Map<String, Set<String>> byType = new TreeMap<>();
        // Only names that also appear in the app's symbols are kept, each sorted and listed once
        // across all R.txt files of the package.
        for (Path rTxt : rTxts) for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4 && ids.containsKey(f[1] + " " + f[2])) byType.computeIfAbsent(f[1], k -> new TreeSet<>()).add(f[2]);
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Set<String>> type : byType.entrySet()) {
            sb.append("    public static final class ").append(type.getKey()).append(" {\n");
            for (String name : type.getValue()) {
                // v[0] is the Java type; an int[] value is a brace list, so "new int[]" goes in
                // front, giving e.g. "public static int[] Foo = new int[]{ 0x7f010001 };".
                String[] v = ids.get(type.getKey() + " " + name).split(" ", 2);
                sb.append("        public static ").append(v[0]).append(' ').append(name).append(" = ")
                        .append(v[0].equals("int[]") ? "new int[]" + v[1] : v[1]).append(";\n");
            }
            sb.append("    }\n");
        }
        sb.append("}\n");
        Path out = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.write(out, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // The first package="..." in the raw manifest text is taken; a missing file or attribute
        // gives null, and that library then gets no R class.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // An entry whose normalized path falls outside out, such as ../x, is skipped.
                Path f = out.resolve(e.getName()).normalize();
                if (!f.startsWith(out)) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
