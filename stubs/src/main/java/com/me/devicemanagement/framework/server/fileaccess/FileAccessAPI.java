/* Stand-in of the server's type behind ApiFactoryProvider.getFileAccessAPI(): real file operations on the given paths (callers build them under the server home). */
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;

public class FileAccessAPI {

    /** Writes a byte[] (or the text of any other object), creating parent directories. */
    public void writeFile(String path, Object content) {
        try {
            Path p = Paths.get(path);
            if (p.getParent() != null) {
                Files.createDirectories(p.getParent());
            }
            byte[] bytes = content instanceof byte[] ? (byte[]) content : String.valueOf(content).getBytes(StandardCharsets.UTF_8);
            Files.write(p, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean isFileExists(String path) {
        return new File(path).exists();
    }

    public void deleteFile(String path) {
        File f = new File(path);
        if (f.isDirectory()) {
            try (Stream<Path> walk = Files.walk(f.toPath())) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(x -> x.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            f.delete();
        }
    }

    public void createDirectory(String path) {
        new File(path).mkdirs();
    }

    /** Paths of all regular files under the directory (recursively); the two filters are not used. */
    public ArrayList getAllFilesList(String dir, Object include, Object exclude) {
        ArrayList<String> files = new ArrayList<>();
        if (!new File(dir).isDirectory()) {
            return files;
        }
        try (Stream<Path> walk = Files.walk(Paths.get(dir))) {
            walk.filter(Files::isRegularFile).forEach(p -> files.add(p.toString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }

    public long lastModified(String path) {
        return new File(path).lastModified();
    }

    /** File text (UTF-8), or null when the file does not exist. */
    public String readFileIntoString(String path) {
        File f = new File(path);
        if (!f.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
