/*
 * Saves homes with HomeFileRecorder into a .zav archive in a temporary folder and checks how they
 * read back. The tests cover a full round trip of levels, joined walls, a textured room and
 * furniture, a changed Home entry that is refused and can't be recovered, and a changed content
 * digest. That digest raises DamagedHomeRecorderException, and recoverHome then rebuilds the home
 * with a report. They also cover a failed save that leaves the earlier file as it was, a read
 * refused on an interrupted thread, and program resources found again in the running program.
 * image, home and rewrite build the fixtures and change saved archives.
 */
package com.ralranor.sweethome3d.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Enumeration;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.Content;
import com.ralranor.sweethome3d.model.DamagedHomeRecorderException;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.HomeTexture;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.RecorderException;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.TextureImage;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.tools.URLContent;

public class HomeFileRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each method, so each test gets its own recorder.
     */
    private final HomeFileRecorder recorder = new HomeFileRecorder(0, false, null, false, true, false);

    @Test
    public void testSavedHomeReadsBackEqual() throws Exception {
        File image = image();
        byte [] imageData = Files.readAllBytes(image.toPath());
        Home home = home(image);
        Level ground = home.getLevels().get(0);
        HomePieceOfFurniture table = home.getFurniture().get(0);
        File file = new File(this.folder.getRoot(), "casa.zav");
        home.setVersion(7000);
        this.recorder.writeHome(home, file.getPath());
        // With the source image gone, the texture bytes checked below can only come from the
        // archive.
        assertTrue(image.delete());

        Home read = this.recorder.readHome(file.getPath());
        assertEquals(Home.CURRENT_VERSION, read.getVersion());
        assertFalse(read.isRepaired());
        assertEquals(file.getPath(), read.getName());
        assertEquals("320", read.getProperty("zavia.catalogPane.width"));
        assertEquals(2, read.getLevels().size());
        Level readGround = read.getLevels().get(0);
        assertEquals(ground.getId(), readGround.getId());
        // home() adds Superior before Térreo, yet the read home lists Superior second, so the
        // order checked is not insertion order.
        assertEquals("Superior", read.getLevels().get(1).getName());
        assertEquals(262, read.getLevels().get(1).getElevation(), 0);

        Wall wall0 = read.getWalls().get(0);
        Wall wall1 = read.getWalls().get(1);
        // assertSame checks that the wall joins point at the read Wall objects themselves, not at
        // copies.
        assertSame(wall1, wall0.getWallAtEnd());
        assertSame(wall0, wall1.getWallAtStart());
        assertArrayEquals(home.getWalls().get(1).getPoints(), wall1.getPoints());
        assertSame(readGround, wall1.getLevel());

        Room room = read.getRooms().get(0);
        assertEquals("Sala", room.getName());
        assertArrayEquals(home.getRooms().get(0).getPoints(), room.getPoints());
        // 50 and 0.5 come from the anonymous TextureImage's width and the HomeTexture built in
        // home().
        assertEquals(50, room.getFloorTexture().getWidth(), 0);
        assertEquals(0.5f, room.getFloorTexture().getAngle(), 0);
        try (InputStream in = room.getFloorTexture().getImage().openStream()) {
            assertArrayEquals(imageData, in.readAllBytes());
        }

        HomePieceOfFurniture readTable = read.getFurniture().get(0);
        assertEquals(table.getId(), readTable.getId());
        assertEquals("Mesa", readTable.getName());
        assertEquals("cat-mesa", readTable.getCatalogId());
        assertArrayEquals(table.getPoints(), readTable.getPoints());
        assertEquals(75, readTable.getHeight(), 0);
        assertSame(read.getLevels().get(1), readTable.getLevel());
        assertEquals("madeira", readTable.getProperty("acabamento"));
        // The icon and the texture share one content, so one entry
        assertSame(room.getFloorTexture().getImage(), readTable.getIcon());
    }

    @Test
    public void testChangedHomeEntryIsRefused() throws Exception {
        File file = new File(this.folder.getRoot(), "casa.zav");
        this.recorder.writeHome(home(image()), file.getPath());
        // Flips the lowest bit of the Home entry's last byte and leaves every other entry
        // untouched.
        rewrite(file, "Home", data -> {
            data [data.length - 1] ^= 1;
            return data;
        });
        try {
            this.recorder.readHome(file.getPath());
            fail("Changed Home entry read");
        } catch (DamagedHomeRecorderException ex) {
            fail("Changed Home entry taken as damaged content");
        } catch (RecorderException ex) {
            assertTrue(ex.getMessage().contains("danificado"));
        }
        try {
            this.recorder.recoverHome(file.getPath());
            fail("Changed Home entry recovered");
        } catch (RecorderException ex) {
            // Nothing can be rebuilt without the Home entry
        }
    }

    @Test
    public void testChangedContentDigestIsRecoveredWithReport() throws Exception {
        File file = new File(this.folder.getRoot(), "casa.zav");
        Home home = home(image());
        this.recorder.writeHome(home, file.getPath());
        // A Base64 value of the same length as a SHA-256 digest, which does not match Content/0's
        // real digest.
        String zeros = Base64.getEncoder().encodeToString(new byte [32]);
        // $1 keeps the entry's name line and the digest label, and only the digest value is
        // replaced. \r? accepts CRLF or LF, and replaceFirst changes only the Content/0 section.
        rewrite(file, ProjectArchive.MANIFEST, data -> new String(data).replaceFirst(
                "(Name: Content/0\r?\nSHA-256-Digest: )\\S+", "$1" + zeros).getBytes());
        // Snapshot used to show below that recoverHome leaves the file on disk byte for byte as it
        // was.
        byte [] damaged = Files.readAllBytes(file.toPath());
        try {
            this.recorder.readHome(file.getPath());
            fail("Damaged project read");
        } catch (DamagedHomeRecorderException ex) {
            Content invalid = ex.getInvalidContent().get(0);
            // The invalid content reported is the very object the damaged home uses as the floor
            // texture image.
            assertSame(invalid, ex.getDamagedHome().getRooms().get(0).getFloorTexture().getImage());
        }

        Home recovered = this.recorder.recoverHome(file.getPath());
        assertArrayEquals(damaged, Files.readAllBytes(file.toPath()));
        assertTrue(recovered.isRepaired());
        assertTrue(recovered.isModified());
        // Unlike readHome, the recovered home has no name.
        assertNull(recovered.getName());
        assertEquals("true", recovered.getProperty("zavia.recovery.incomplete"));
        // Texture and icon are both gone because both were stored in the one Content/0 entry.
        assertNull(recovered.getRooms().get(0).getFloorTexture());
        assertNull(recovered.getFurniture().get(0).getIcon());
        assertEquals(2, recovered.getWalls().size());
        String report = recovered.getProperty("zavia.recovery.report");
        assertTrue(report, report.contains("Content/0 : size, CRC or SHA-256 mismatch"));
        // A report line has the form Room/<room id>/floorTexture : ZIP entry: Content/0 ->
        // [removed].
        String room = "Room/" + home.getRooms().get(0).getId() + "/floorTexture : ZIP entry: Content/0 -> [removed]";
        assertTrue(report, report.contains(room));
    }

    @Test
    public void testFailedSaveKeepsPreviousFile() throws Exception {
        File image = image();
        File file = new File(this.folder.getRoot(), "casa.zav");
        Home home = home(image);
        this.recorder.writeHome(home, file.getPath());
        byte [] saved = Files.readAllBytes(file.toPath());
        // Changes the home so that the second save differs, then deletes the image it refers to,
        // so the save fails.
        home.addWall(new Wall(0, 300, 400, 300, 10, 250));
        assertTrue(image.delete());
        try {
            this.recorder.writeHome(home, file.getPath());
            fail("Home with a missing image saved");
        } catch (RecorderException ex) {
            assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
            // The folder had piso.png and casa.zav; with the image deleted, one entry left means
            // the failed save left no extra file.
            assertEquals(1, this.folder.getRoot().list().length);
        }
    }

    @Test
    public void testInterruptedReadIsRefused() throws Exception {
        File file = new File(this.folder.getRoot(), "casa.zav");
        this.recorder.writeHome(home(image()), file.getPath());
        // The interrupt flag is set before readHome runs; finally clears it with
        // Thread.interrupted so later tests on this thread start clean.
        Thread.currentThread().interrupt();
        try {
            this.recorder.readHome(file.getPath());
            fail("Interrupted read completed");
        } catch (RecorderException ex) {
            assertTrue(ex.getMessage().contains("interrompida"));
        } finally {
            Thread.interrupted();
        }
    }

    @Test
    public void testProgramResourcesAreFoundInTheProgramReading() throws Exception {
        // The icon comes from the catalog of a copy of the program since deleted
        URL icon = DefaultFurnitureCatalog.class.getResource("placeholder.png");
        // A jar URL into a Zavia.jar under an "antiga" folder that is never created, standing for
        // an earlier copy of the program.
        URL oldIcon = new URL("jar:" + new File(this.folder.getRoot(), "antiga/Zavia.jar").toURI()
                + "!/com/ralranor/sweethome3d/io/placeholder.png");
        URLContent model = new URLContent(DefaultFurnitureCatalog.class.getResource("placeholder.obj"));
        Home home = new Home();
        home.addPieceOfFurniture(new HomePieceOfFurniture(new CatalogPieceOfFurniture("cat-cadeira", "Cadeira",
                "Sala", new URLContent(oldIcon), null, model, 40, 40, 90, 0, true, null, true, true, true)));
        File file = new File(this.folder.getRoot(), "casa.zav");
        this.recorder.writeHome(home, file.getPath());
        try (ZipFile zip = new ZipFile(file);
             InputStream in = zip.getInputStream(zip.getEntry("Home"))) {
            // No location of this copy is recorded
            String program = HomeFileRecorder.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            assertFalse(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(program));
        }
        HomePieceOfFurniture read = this.recorder.readHome(file.getPath()).getFurniture().get(0);
        // On reading, the icon URL points at placeholder.png in the running program, not at the
        // missing jar.
        assertEquals(icon, ((URLContent)read.getIcon()).getURL());
        assertEquals(model, read.getModel());
    }

    /**
     * A 2×2 RGB PNG with one coloured pixel. newFile fails if piso.png already exists, so each
     * test calls this once.
     */
    private File image() throws IOException {
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 0, 0xC08040);
        File file = this.folder.newFile("piso.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Returns a home with joined walls, a room with a floor texture, and a piece with the same image
     * as icon, on two levels.
     */
    private static Home home(File image) throws IOException {
        Home home = new Home();
        home.setProperty("zavia.catalogPane.width", "320");
        Level ground = new Level("Térreo", 0, 12, 250);
        Level upper = new Level("Superior", 262, 12, 250);
        home.addLevel(upper);
        home.addLevel(ground);
        Wall wall0 = new Wall(0, 0, 400, 0, 10, 250);
        Wall wall1 = new Wall(400, 0, 400, 300, 10, 250);
        // wall0 ends at (400, 0), where wall1 starts, and both links are set so that the join goes
        // both ways.
        wall0.setWallAtEnd(wall1);
        wall1.setWallAtStart(wall0);
        for (Wall wall : new Wall [] {wall0, wall1}) {
            wall.setLevel(ground);
            home.addWall(wall);
        }
        final Content content = new URLContent(image.toURI().toURL());
        Room room = new Room(new float [][] {{0, 0}, {400, 0}, {400, 300}, {0, 300}});
        room.setName("Sala");
        // The anonymous TextureImage returns the shared content and a 50 × 50 size.
        room.setFloorTexture(new HomeTexture(new TextureImage() {
                public String getName() { return "Piso"; }
                public String getCreator() { return null; }
                public Content getImage() { return content; }
                public float getWidth() { return 50; }
                public float getHeight() { return 50; }
            }, 0, 0, 0.5f, 1, false, true));
        room.setLevel(ground);
        home.addRoom(room);
        HomePieceOfFurniture table = new HomePieceOfFurniture(new CatalogPieceOfFurniture("cat-mesa", "Mesa",
                "Cozinha", new URLContent(image.toURI().toURL()), null, null, 120, 80, 75, 0, true, null,
                true, true, true));
        table.setX(200);
        table.setY(150);
        table.setAngle(0.25f);
        table.setLevel(upper);
        table.setProperty("acabamento", "madeira");
        home.addPieceOfFurniture(table);
        return home;
    }

    /**
     * Rewrites an archive with one entry changed and the others copied as they are.
     */
    private static void rewrite(File file, String name, UnaryOperator<byte []> change) throws IOException {
        // Writes a sibling .new file, then moves it over the original, replacing it.
        File copy = new File(file.getPath() + ".new");
        try (ZipFile zip = new ZipFile(file);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                byte [] data;
                try (InputStream in = zip.getInputStream(entry)) {
                    data = in.readAllBytes();
                }
                // Only the name is copied into the new entry, so its method and times are the
                // ZipOutputStream defaults, while the data is copied unchanged.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(name.equals(entry.getName()) ? change.apply(data) : data);
                out.closeEntry();
            }
        }
        Files.move(copy.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
