// Build step run by Maven in generate-sources (exec-maven-plugin, single-file source launch):
// unpacks the AAR dependencies' classes, links the app's and the libraries' resources with
// Debian's aapt 1, writes an R class for the app and for each library package, and writes the
// test_config.properties through which Robolectric finds the linked resources and manifest.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {

    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.drarorio.android.lbd";

    public static void main(String[] args) throws Exception {
        // The first argument, or else the working directory, is the project root, and every input
        // and output path below is resolved under it.
        Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path aarRes = target.resolve("aar-res");
        Path generated = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Path testConfig = testClasses.resolve("com/android/tools/test_config.properties");
        // Outputs from the previous run are removed first, so resources, R classes or a test
        // config left over from a dropped dependency cannot linger.
        deleteTree(aarRes);
        deleteTree(generated);
        Files.deleteIfExists(apk);
        Files.deleteIfExists(testConfig);
        Files.deleteIfExists(target.resolve("R.txt"));
        Files.createDirectories(generated);

        // Each list holds AAR paths joined by the platform path separator; see readPaths.
        List<Path> runtime = readPaths(target.resolve("aars-runtime.txt"));
        List<Path> test = readPaths(target.resolve("aars-test.txt"));
        // An AAR on both lists is treated only as runtime, so its classes are unpacked once into
        // target/classes and its resources are linked, not copied again into test-classes.
        test.removeAll(runtime);

        // The app's own res directory comes first; aapt gives precedence to the first -S directory
        // that holds a resource, so app resources win over library ones with the same name, and
        // --auto-add-overlay lets the later library directories add resources the app lacks.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", generated.toString(), "-F", apk.toString(), "--output-text-symbols", target.toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Maps a library package to its R.txt lines in AAR order; two AARs with the same package
        // have their lines concatenated.
        Map<String, List<String>> librarySymbols = new LinkedHashMap<>();
        Set<String> referencedIds = new TreeSet<>();
        int index = 0;
        for (Path aar : runtime) {
            // The running index prefix keeps the unpack directories apart when two AARs share a
            // file name, e.g. 0-foo and 3-foo.
            Path res = aarRes.resolve(index++ + "-" + aar.getFileName().toString().replace(".aar", ""));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                unpackJars(zip, classes);
                String manifest = read(zip, "AndroidManifest.xml");
                // A missing manifest becomes an empty string, so find() fails and that AAR gets no
                // R class.
                Matcher packageName = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest == null ? "" : manifest);
                String rTxt = read(zip, "R.txt");
                if (packageName.find() && rTxt != null && !rTxt.isBlank()) {
                    librarySymbols.computeIfAbsent(packageName.group(1), k -> new ArrayList<>())
                            .addAll(Arrays.asList(rTxt.split("\n")));
                }
                boolean hasRes = false;
                // Only files under res/ are copied; the AAR's directory gets a -S argument only if
                // at least one such file was found.
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (entry.isDirectory() || !entry.getName().startsWith("res/")) {
                        continue;
                    }
                    hasRes = true;
                    Path out = res.resolve(entry.getName());
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(entry).readAllBytes();
                    if (entry.getName().endsWith(".xml")) {
                        String xml = new String(data, StandardCharsets.UTF_8);
                        // Rewrites shorthand ids, e.g. <id name="x"/> becomes <item type="id"
                        // name="x"/>.
                        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                        // Drops the format from attributes in the android namespace, whichever
                        // order the two attributes appear in, so the library only refers to an
                        // attribute that the framework package given with -I defines.
                        xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                                .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
                        // Collects plain @id/ references; @+id/ and @android:id/ do not match this
                        // pattern.
                        Matcher id = Pattern.compile("@id/([A-Za-z0-9_]+)").matcher(xml);
                        while (id.find()) {
                            referencedIds.add(id.group(1));
                        }
                        data = xml.getBytes(StandardCharsets.UTF_8);
                    }
                    // Files that are not XML are copied byte for byte.
                    Files.write(out, data);
                }
                if (hasRes) {
                    command.add("-S");
                    command.add(res.resolve("res").toString());
                }
            }
        }
        // Test-only AARs contribute classes only, with no resources and no R class.
        for (Path aar : test) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                unpackJars(zip, testClasses);
            }
        }
        // Declares every collected @id name in one extra resource directory listed after all
        // libraries, so references to ids that no linked directory declares still resolve.
        Path ids = aarRes.resolve("ids/res/values/ids.xml");
        Files.createDirectories(ids.getParent());
        Files.writeString(ids, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + referencedIds.stream().map(id -> "  <item type=\"id\" name=\"" + id + "\"/>\n").collect(Collectors.joining())
                + "</resources>\n");
        command.add("-S");
        // Parent of the values folder is aar-res/ids/res, the res root aapt expects.
        command.add(ids.getParent().getParent().toString());
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            command.add("-A");
            command.add(assets.toString());
        }
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A non-zero exit aborts the build and reports the full command line.
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }

        Map<String, String> finalIds = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            // R.txt lines look like "int id foo 0x7f..." or "int[] styleable Bar { 0x..., 0x...
            // }"; the limit of 4 keeps the array value with its spaces in parts[3].
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) {
                finalIds.put(parts[0] + " " + parts[1] + " " + parts[2], parts[3]);
            }
        }
        // Library R classes are regenerated with the ids aapt assigned in this link, not the
        // values in each AAR's own R.txt; the app package is skipped because aapt already wrote
        // its R via -J.
        for (Map.Entry<String, List<String>> library : librarySymbols.entrySet()) {
            if (library.getKey().equals(APP_PACKAGE)) {
                continue;
            }
            writeR(generated, library.getKey(), library.getValue(), finalIds);
        }

        Files.createDirectories(testConfig.getParent());
        // Robolectric reads these three keys to find the linked resource package, the R package
        // and the manifest.
        Files.writeString(testConfig, "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n");
    }

    /**
     * Emits one nested class per resource type, keeping only symbols that the final R.txt also
     * defines; "int[] styleable Bar { 0x1, 0x2 }" becomes "public static int[] Bar = new int[] {
     * 0x1, 0x2 };". Sorted sets order the output and collapse identical lines from merged R.txt
     * files.
     */
    static void writeR(Path generated, String packageName, List<String> symbols, Map<String, String> finalIds) throws IOException {
        Map<String, Set<String>> byType = new TreeMap<>();
        for (String line : symbols) {
            String[] parts = line.trim().split(" ", 4);
            // Blank or malformed lines have fewer than three parts and are ignored.
            if (parts.length < 3) {
                continue;
            }
            String key = parts[0] + " " + parts[1] + " " + parts[2];
            String value = finalIds.get(key);
            if (value != null) {
                byType.computeIfAbsent(parts[1], k -> new TreeSet<>())
                        .add("public static " + ("int[]".equals(parts[0]) ? "int[] " + parts[2] + " = " + value.replace("{", "new int[] {") : "int " + parts[2] + " = " + value) + ";");
            }
        }
        StringBuilder source = new StringBuilder("package " + packageName + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Set<String>> type : byType.entrySet()) {
            source.append("  public static final class ").append(type.getKey()).append(" {\n");
            for (String field : type.getValue()) {
                source.append("    ").append(field).append("\n");
            }
            source.append("  }\n");
        }
        source.append("}\n");
        Path file = generated.resolve(packageName.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, source);
    }

    static void unpackJars(ZipFile zip, Path into) throws IOException {
        for (ZipEntry entry : Collections.list(zip.entries())) {
            String name = entry.getName();
            if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                    for (ZipEntry inner; (inner = jar.getNextEntry()) != null; ) {
                        if (inner.isDirectory() || inner.getName().startsWith("META-INF/")) {
                            continue;
                        }
                        Path out = into.resolve(inner.getName());
                        Files.createDirectories(out.getParent());
                        // Copying from the ZipInputStream reads only up to the end of the current
                        // entry.
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the archive lacks the entry.
     */
    static String read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        return entry == null ? null : new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
    }

    static List<Path> readPaths(Path file) throws IOException {
        List<Path> paths = new ArrayList<>();
        // Blank pieces are skipped, so an empty file yields an empty list; a missing file throws.
        for (String path : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!path.isBlank()) {
                paths.add(Paths.get(path.trim()));
            }
        }
        return paths;
    }

    static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order visits children before their parent directory, so each directory
                // is already empty when deleted; a missing path is left as is.
                for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
    }
}
