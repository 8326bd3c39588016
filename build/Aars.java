// Build helper run by Maven through the JDK's single-file launcher (java build/Aars.java BASEDIR TARGET).
// Unpacks the classes of the AAR dependencies that maven-dependency-plugin copied to TARGET/aar/main
// (into TARGET/classes) and TARGET/aar/test (test-only ones into TARGET/test-classes), then runs
// Debian's aapt over the app's resources and the AARs' to make the R classes and resources.ap_.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
    public static void main(String[] args) throws Exception {
        // args[0] is the project folder holding src/main; args[1] is the build output folder,
        // which also holds the aar folder the dependency plugin filled.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path aars = target.resolve("aar");
        // The file names of the main AARs are recorded so that the test pass can skip any AAR
        // whose classes already went into classes.
        Set<String> mainNames = new TreeSet<>();
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        // list returns the AARs sorted by path. If two AARs hold a class with the same name, the
        // later one in that order overwrites the earlier copy.
        for (Path aar : list(aars.resolve("main"))) {
            String name = aar.getFileName().toString();
            mainNames.add(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                unpackClasses(zip, target.resolve("classes"));
                // Each AAR's resources get their own folder, named after the AAR file, so that
                // equal resource paths in two libraries don't overwrite each other. The folder
                // joins the -S list only if unpackFolder wrote at least one file.
                Path res = aars.resolve("res").resolve(name);
                if (unpackFolder(zip, "res/", res)) {
                    resDirs.add(res.toString());
                }
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                // Only the first package attribute in the manifest is taken. A manifest without
                // one adds nothing, and a package already seen is not added twice.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8"));
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
        for (Path aar : list(aars.resolve("test"))) {
            // A test-scoped AAR that is also a main dependency is skipped, since its classes are
            // already on the main classpath.
            if (!mainNames.contains(aar.getFileName().toString())) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    unpackClasses(zip, target.resolve("test-classes"));
                }
            }
        }
        String frameworkRes = "/usr/share/android-framework-res/framework-res.apk";
        // The tools are checked before aapt runs, so that a missing tool fails with the install
        // hint rather than with an error from starting the process.
        if (!Files.exists(Paths.get(frameworkRes)) || !onPath("aapt")) {
            throw new IllegalStateException("aapt and " + frameworkRes
                    + " are needed: apt-get install aapt android-framework-res");
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // The app's own res folder is the first -S, which gives it precedence over the AAR folders
        // added after it. --auto-add-overlay lets those later folders add resources the app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output straight to the Maven console, so the failure message only
        // needs to echo the command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }
    }

    /**
     * A missing folder yields an empty list rather than an error, so a build with no AARs of a
     * scope still works.
     */
    static List<Path> list(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.aar")) {
                s.forEach(out::add);
            }
        }
        Collections.sort(out);
        return out;
    }

    static boolean onPath(String tool) {
        // Returns true only when some PATH entry holds an executable file with exactly that name.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (Files.isExecutable(Paths.get(dir, tool))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the .class entries of the nested classes.jar are copied, keeping their package paths.
     * Other files in the jar are dropped, and an AAR without classes.jar adds nothing.
     */
    static void unpackClasses(ZipFile aar, Path out) throws IOException {
        ZipEntry jar = aar.getEntry("classes.jar");
        if (jar == null) {
            return;
        }
        try (ZipInputStream in = new ZipInputStream(aar.getInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory() && e.getName().endsWith(".class")) {
                    Path dest = out.resolve(e.getName());
                    Files.createDirectories(dest.getParent());
                    // Reading from the ZipInputStream stops at the end of the current entry, so
                    // each copy takes one class.
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static boolean unpackFolder(ZipFile aar, String prefix, Path out) throws IOException {
        boolean any = false;
        for (Enumeration<? extends ZipEntry> en = aar.entries(); en.hasMoreElements(); ) {
            ZipEntry e = en.nextElement();
            if (!e.isDirectory() && e.getName().startsWith(prefix)) {
                // The prefix is stripped from each entry name. For example,
                // "res/values/strings.xml" with prefix "res/" lands at out/values/strings.xml.
                Path dest = out.resolve(e.getName().substring(prefix.length()));
                Files.createDirectories(dest.getParent());
                try (InputStream in = aar.getInputStream(e)) {
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                }
                any = true;
            }
        }
        return any;
    }
}
