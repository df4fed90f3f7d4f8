package com.ralranor.sweethome3d.io;

import com.ralranor.sweethome3d.model.BackgroundImage;
import com.ralranor.sweethome3d.model.Content;
import com.ralranor.sweethome3d.model.DamagedHomeRecorderException;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeEnvironment;
import com.ralranor.sweethome3d.model.HomeMaterial;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.NativeIdIntegrity;
import com.ralranor.sweethome3d.model.RecorderException;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.TextureImage;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.tools.OperatingSystem;
import com.ralranor.sweethome3d.tools.TemporaryURLContent;
import com.ralranor.sweethome3d.tools.URLContent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Reads and writes homes in .zav project files, the ZIP archives defined by {@link ProjectArchive}:
 * the serialized home in the authoritative <code>Home</code> entry, each content it holds (images,
 * textures, models, icons) in an entry of its own, and the manifest with the digest of every entry.
 * Contents read from a file are copied to temporary files, so they stay readable whatever becomes
 * of that file.
 */
public class HomeFileRecorder {
    private static final String HOME = "Home";
    private static final String CONTENT_PREFIX = "Content/";
    /**
     * The start of the paths of the program resources, that stand for them in a {@link ContentEntry}.
     */
    private static final String PROGRAM_PATH = "/com/ralranor/sweethome3d/";
    /**
     * Only classes of the program and the basic Java types they use may be read from a file.
     */
    private static final ObjectInputFilter CLASS_FILTER = ObjectInputFilter.Config.createFilter(
            "maxdepth=200;maxrefs=5000000;com.ralranor.sweethome3d.**;java.lang.*;java.util.*;java.net.URL;!*");

    private final int compressionLevel;

    /**
     * Creates a recorder whose written entries use the ZIP <code>compressionLevel</code> (0 to 9).
     * The other arguments stand for options this recorder doesn't have (only temporary content in
     * entries, catalog content substituted from <code>preferences</code>, an XML authoritative
     * document, remote content) and are ignored.
     */
    public HomeFileRecorder(int compressionLevel, boolean temporaryContentOnly, UserPreferences preferences,
                            boolean catalogSubstitution, boolean xmlAuthority, boolean remoteContent) {
        this.compressionLevel = compressionLevel;
    }

    /**
     * Writes the home in a temporary file next to <code>path</code>, checks it and moves it over
     * <code>path</code>, so a failed save leaves a previous file unchanged. The home is written with
     * {@link Home#CURRENT_VERSION}.
     */
    public void writeHome(Home home, String path) throws RecorderException {
        File target = new File(path).getAbsoluteFile();
        File temporary = null;
        try {
            temporary = File.createTempFile("zavia-", ".tmp", target.getParentFile());
            home.setVersion(Home.CURRENT_VERSION);
            try (ProjectArchive.Output out = new ProjectArchive.Output(new FileOutputStream(temporary), true)) {
                out.setLevel(this.compressionLevel);
                out.putNextEntry(new ZipEntry(HOME));
                ContentReplacingOutput objects = new ContentReplacingOutput(out);
                objects.writeObject(home);
                // The object stream is flushed, not closed, since closing it would close the archive
                objects.flush();
                out.closeEntry();
                byte [] buffer = new byte [64 << 10];
                for (Map.Entry<Content, String> entry : objects.names.entrySet()) {
                    out.putNextEntry(new ZipEntry(entry.getValue()));
                    try (InputStream in = entry.getKey().openStream()) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            interrupted();
                            out.write(buffer, 0, read);
                        }
                    }
                    out.closeEntry();
                }
            }
            ProjectArchive.validate(temporary);
            try {
                Files.move(temporary.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (InterruptedIOException ex) {
            throw new RecorderException("A gravação de " + path + " foi interrompida; o arquivo anterior não foi alterado.", ex);
        } catch (IOException ex) {
            throw new RecorderException("Não foi possível salvar o projeto em " + path
                    + "; o arquivo anterior não foi alterado.", ex);
        } finally {
            if (temporary != null) {
                temporary.delete();
            }
        }
    }

    /**
     * Reads the home of a .zav file once its archive is checked. A damaged archive whose
     * <code>Home</code> entry is intact throws a {@link DamagedHomeRecorderException} carrying the
     * home read from the intact entries, with its missing contents as invalid content; such a home
     * should be opened with {@link #recoverHome(String)}.
     */
    public Home readHome(String path) throws RecorderException {
        File file = new File(path);
        Home home;
        List<Content> invalidContent = new ArrayList<Content>();
        try {
            String authority;
            ProjectArchive.Inspection damage = null;
            try {
                authority = ProjectArchive.validate(file);
            } catch (ProjectArchive.RecoverableArchiveException ex) {
                damage = ex.inspection;
                authority = damage.authority;
            }
            checkAuthority(authority, path);
            if (damage != null) {
                home = readRecoveryCandidate(file, damage, invalidContent);
                home.setProperty("zavia.recovery.archiveReport", damage.report());
                throw new DamagedHomeRecorderException(home, invalidContent);
            }
            home = read(file, invalidContent);
        } catch (IOException | ClassNotFoundException ex) {
            throw readException(path, ex);
        }
        home.setName(path);
        if (!invalidContent.isEmpty()) {
            throw new DamagedHomeRecorderException(home, invalidContent);
        }
        return home;
    }

    /**
     * Rebuilds the home of a damaged .zav file from its intact entries, copied first in a separate
     * archive with {@link ProjectArchive#writeRecoveryCandidate}; the file itself is never changed.
     * The references to missing contents are removed from the home, which is marked repaired,
     * modified and without name, so it is saved as a new copy. The differences are reported in its
     * <code>zavia.recovery.report</code> property by {@link HomeRecoveryReport}.
     */
    public Home recoverHome(String path) throws RecorderException {
        File file = new File(path);
        try {
            ProjectArchive.Inspection inspection = ProjectArchive.inspect(file);
            checkAuthority(inspection.authority, path);
            List<Content> invalidContent = new ArrayList<Content>();
            Home home = readRecoveryCandidate(file, inspection, invalidContent);
            home.setProperty("zavia.recovery.archiveReport", inspection.report());
            Map<String, String> before = HomeRecoveryReport.snapshot(home);
            removeContent(home, new HashSet<Content>(invalidContent));
            try {
                NativeIdIntegrity.validate(home);
            } catch (IllegalArgumentException ex) {
                throw new RecorderException("O projeto " + path
                        + " tem identificadores repetidos e não pode ser recuperado.", ex);
            }
            HomeRecoveryReport.finish(home, before, "IDs mantidos; nenhum foi reatribuído");
            home.setRepaired(true);
            home.setName(null);
            home.setModified(true);
            return home;
        } catch (IOException | ClassNotFoundException ex) {
            throw readException(path, ex);
        }
    }

    private static void checkAuthority(String authority, String path) throws RecorderException {
        if (authority == null) {
            throw new RecorderException("O arquivo " + path + " não é um projeto do Zavia.");
        } else if (!HOME.equals(authority)) {
            throw new RecorderException("O projeto " + path + " está num formato que esta versão do Zavia não lê.");
        }
    }

    private static RecorderException readException(String path, Exception ex) {
        if (ex instanceof InterruptedIOException) {
            return new RecorderException("A leitura do projeto " + path + " foi interrompida.", ex);
        } else if (ex instanceof FileNotFoundException) {
            return new RecorderException("O arquivo " + path + " não foi encontrado ou não pode ser lido.", ex);
        } else if (ex instanceof ProjectArchive.LimitException) {
            return new RecorderException("O projeto " + path + " excede os limites de tamanho aceitos.", ex);
        } else {
            return new RecorderException("O projeto " + path
                    + " está danificado ou foi gravado por uma versão mais nova do Zavia.", ex);
        }
    }

    private static void interrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Project transfer interrupted");
        }
    }

    /**
     * Reads the home from a copy of the intact entries of <code>file</code>.
     */
    private static Home readRecoveryCandidate(File file, ProjectArchive.Inspection inspection,
                                              List<Content> invalidContent) throws IOException, ClassNotFoundException {
        File candidate = OperatingSystem.createTemporaryFile("zavia-recovery-", ".zav");
        try {
            ProjectArchive.writeRecoveryCandidate(file, candidate, inspection);
            return read(candidate, invalidContent);
        } finally {
            candidate.delete();
        }
    }

    /**
     * Reads a checked archive in one pass: the content entries go to temporary files, and the digest
     * of each entry is compared with the manifest, so a file changed since its check is refused.
     * A content the home refers to without entry is added to <code>invalidContent</code>.
     */
    private static Home read(File archive, List<Content> invalidContent) throws IOException, ClassNotFoundException {
        byte [] homeData = null;
        Manifest manifest = null;
        Map<String, File> entries = new HashMap<String, File>();
        Map<String, String> digests = new HashMap<String, String>();
        ContentResolvingInput objects = null;
        boolean read = false;
        try {
            try (ProjectArchive.Input in = new ProjectArchive.Input(new FileInputStream(archive))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    MessageDigest digest = ProjectArchive.digest();
                    InputStream entryIn = new DigestInputStream(in, digest);
                    if (ProjectArchive.MANIFEST.equals(entry.getName())) {
                        manifest = new Manifest(in);
                        continue;
                    } else if (HOME.equals(entry.getName())) {
                        homeData = entryIn.readAllBytes();
                    } else {
                        File file = OperatingSystem.createTemporaryFile("zavia-content-", ".tmp");
                        entries.put(entry.getName(), file);
                        try (OutputStream out = new FileOutputStream(file)) {
                            entryIn.transferTo(out);
                        }
                    }
                    digests.put(entry.getName(), Base64.getEncoder().encodeToString(digest.digest()));
                }
            }
            if (homeData == null || manifest == null) {
                throw new IOException("Home or manifest entry missing");
            }
            for (Map.Entry<String, String> digest : digests.entrySet()) {
                Attributes attributes = manifest.getAttributes(digest.getKey());
                if (attributes == null || !digest.getValue().equals(attributes.getValue("SHA-256-Digest"))) {
                    throw new IOException("Entry changed since the archive was checked: " + digest.getKey());
                }
            }
            objects = new ContentResolvingInput(homeData, archive, entries);
            Object home = objects.readObject();
            interrupted();
            if (!(home instanceof Home)) {
                throw new IOException("Home entry holds no home");
            }
            invalidContent.addAll(objects.invalidContent);
            read = true;
            return (Home)home;
        } finally {
            // Only the files of the contents of a home read are kept
            for (File file : entries.values()) {
                if (!read || !objects.contents.containsKey(file)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns the path, beginning with a slash, of the content among the resources of the program,
     * or <code>null</code>. A content of the running program or of the same resource in another copy
     * of the program is recorded by this path rather than copied in an entry, and found again in the
     * program that reads it.
     */
    private static String getProgramResourcePath(Content content) {
        if (!(content instanceof URLContent) || content instanceof TemporaryURLContent
                || HomeFileRecorder.class.getProtectionDomain().getCodeSource() == null) {
            return null;
        }
        URLContent urlContent = (URLContent)content;
        String program = HomeFileRecorder.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm();
        String location = urlContent.getURL().toExternalForm();
        String path = urlContent.isJAREntry() ? "/" + urlContent.getJAREntryName()
                : program.endsWith("/") && location.startsWith(program) ? location.substring(program.length() - 1) : "";
        return path.startsWith(PROGRAM_PATH) && HomeFileRecorder.class.getResource(path) != null ? path : null;
    }

    /**
     * Removes from the home every reference to the given contents, and the textures and images
     * made of them.
     */
    private static void removeContent(Home home, Set<Content> removed) {
        if (home.getBackgroundImage() != null && removed.contains(home.getBackgroundImage().getImage())) {
            home.setBackgroundImage(null);
        }
        List<HomeObject> objects = new ArrayList<HomeObject>(home.getHomeObjects());
        objects.add(home);
        for (HomeObject object : objects) {
            for (String name : object.getPropertyNames()) {
                if (removed.contains(object.getContentProperty(name))) {
                    object.setProperty(name, (Object)null);
                }
            }
            if (object instanceof HomePieceOfFurniture) {
                HomePieceOfFurniture piece = (HomePieceOfFurniture)object;
                if (removed.contains(piece.getModel())) {
                    piece.setModel(null);
                }
                if (removed.contains(piece.getIcon())) {
                    piece.setIcon(null);
                }
                if (removed.contains(piece.getPlanIcon())) {
                    piece.setPlanIcon(null);
                }
                if (isRemoved(piece.getTexture(), removed)) {
                    piece.setTexture(null);
                }
                HomeMaterial [] materials = piece.getModelMaterials();
                if (materials != null) {
                    materials = materials.clone();
                    boolean changed = false;
                    for (int i = 0; i < materials.length; i++) {
                        if (materials [i] != null && isRemoved(materials [i].getTexture(), removed)) {
                            materials [i] = new HomeMaterial(materials [i].getName(), materials [i].getColor(),
                                    null, materials [i].getShininess());
                            changed = true;
                        }
                    }
                    if (changed) {
                        piece.setModelMaterials(materials);
                    }
                }
            } else if (object instanceof Wall) {
                Wall wall = (Wall)object;
                if (isRemoved(wall.getLeftSideTexture(), removed)) {
                    wall.setLeftSideTexture(null);
                }
                if (isRemoved(wall.getRightSideTexture(), removed)) {
                    wall.setRightSideTexture(null);
                }
                if (isRemoved(wall.getPattern(), removed)) {
                    wall.setPattern(null);
                }
            } else if (object instanceof Room) {
                Room room = (Room)object;
                if (isRemoved(room.getFloorTexture(), removed)) {
                    room.setFloorTexture(null);
                }
                if (isRemoved(room.getCeilingTexture(), removed)) {
                    room.setCeilingTexture(null);
                }
            } else if (object instanceof Level) {
                BackgroundImage background = ((Level)object).getBackgroundImage();
                if (background != null && removed.contains(background.getImage())) {
                    ((Level)object).setBackgroundImage(null);
                }
            } else if (object instanceof HomeEnvironment) {
                HomeEnvironment environment = (HomeEnvironment)object;
                if (isRemoved(environment.getGroundTexture(), removed)) {
                    environment.setGroundTexture(null);
                }
                if (isRemoved(environment.getSkyTexture(), removed)) {
                    environment.setSkyTexture(null);
                }
            }
        }
    }

    private static boolean isRemoved(TextureImage texture, Set<Content> removed) {
        return texture != null && removed.contains(texture.getImage());
    }

    /**
     * Stands in the <code>Home</code> entry for a content stored in another entry.
     */
    private static final class ContentEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String name;

        ContentEntry(String name) {
            this.name = name;
        }
    }

    /**
     * Serializes a home, replacing each content to store by a {@link ContentEntry}. Equal
     * contents share one entry.
     */
    private static final class ContentReplacingOutput extends ObjectOutputStream {
        final Map<Content, String> names = new LinkedHashMap<Content, String>();

        ContentReplacingOutput(OutputStream out) throws IOException {
            super(out);
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object object) throws IOException {
            if (object instanceof Content) {
                String name = getProgramResourcePath((Content)object);
                if (name == null) {
                    name = this.names.get(object);
                }
                if (name == null) {
                    name = CONTENT_PREFIX + this.names.size();
                    this.names.put((Content)object, name);
                }
                return new ContentEntry(name);
            }
            return object;
        }
    }

    /**
     * Deserializes a home, replacing each {@link ContentEntry} by the temporary file of its entry,
     * or by an unreadable entry of the archive when the entry is missing.
     */
    private static final class ContentResolvingInput extends ObjectInputStream {
        private final File archive;
        private final Map<String, File> entries;
        /**
         * Contents read, keyed by their temporary file, or by their entry name when it's missing.
         */
        final Map<Object, Content> contents = new HashMap<Object, Content>();
        final List<Content> invalidContent = new ArrayList<Content>();

        ContentResolvingInput(byte [] data, File archive, Map<String, File> entries) throws IOException {
            super(new ByteArrayInputStream(data));
            this.archive = archive;
            this.entries = entries;
            setObjectInputFilter(CLASS_FILTER);
            enableResolveObject(true);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
            interrupted();
            return super.resolveClass(description);
        }

        @Override
        protected Object resolveObject(Object object) throws IOException {
            if (!(object instanceof ContentEntry)) {
                return object;
            }
            String name = ((ContentEntry)object).name;
            if (name.startsWith(PROGRAM_PATH)) {
                return new URLContent(HomeFileRecorder.class.getResource(name));
            }
            File file = this.entries.get(name);
            Object key = file != null ? file : name;
            Content content = this.contents.get(key);
            if (content == null) {
                if (file != null) {
                    content = new TemporaryURLContent(file.toURI().toURL());
                } else {
                    ProjectArchive.checkName(name);
                    content = new URLContent(new URL("jar:" + this.archive.toURI() + "!/" + name));
                    this.invalidContent.add(content);
                }
                this.contents.put(key, content);
            }
            return content;
        }
    }
}
