/*
 * Robolectric tests for the app's file and camera helpers: FileControl copy, rename, save and
 * delete, Utility decoding, unique naming, export and folder copy, cleanup of old diagnosis
 * captures, MediaScan through a stub media store, DateUtil formatting, and CameraView against
 * Robolectric's camera shadow. The en-US qualifier fixes the date format and the word Today that
 * DateUtil produces. Every file is written under the app's files folder.
 */
package com.cyvelio.microscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.SurfaceView;

import com.cyvelio.microscope.model.file.FileControl;
import com.cyvelio.microscope.model.file.MediaScan;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.model.util.DateUtil;
import com.cyvelio.microscope.model.util.Utility;
import com.cyvelio.microscope.view.camera.capture.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class FilesTest {
    private final File dir = TestSupport.app().getFilesDir();

    @Test
    public void fileControlCopiesRenamesSavesAndDeletes() throws Exception {
        FileControl control = new FileControl();
        String src = TestSupport.image(new File(dir, "src.jpg"));
        // The copy creates the missing folders a/b and keeps the byte length of the source.
        String copy = control.copyAndRenameFile(src, dir + "/a/b/copy.jpg");
        assertEquals(new File(src).length(), new File(copy).length());
        // A null source, a missing source, an empty file and a folder as destination all give null
        // instead of a path.
        assertNull(control.copyAndRenameFile(null, copy));
        assertNull(control.copyAndRenameFile(dir + "/missing.jpg", copy));
        new File(dir, "empty.jpg").createNewFile();
        assertNull(control.copyAndRenameFile(dir + "/empty.jpg", copy));
        assertNull("a failed copy is no copy", control.copyAndRenameFile(src, dir.getPath()));

        // The file moves into folder c under the new name, and the result ends in .png even though
        // the source was a .jpg.
        String renamed = control.renameFile(copy, dir + "/c", "renamed");
        assertEquals(dir + "/c/renamed.png", renamed);
        assertFalse(new File(copy).exists());
        // Renaming a file that is no longer there gives null.
        assertNull(control.renameFile(copy, dir + "/c", "again"));

        String saved = control.saveImageFile(dir + "/d/saved.jpg", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), ".jpg");
        assertTrue(new File(saved).length() > 0);
        assertTrue(control.deleteFile(saved));
        // Deleting an already deleted file still reports true.
        assertTrue(control.deleteFile(saved));
        // Removes the folder together with its nested b folder.
        control.deleteFolder(dir + "/a");
        assertFalse(new File(dir, "a").exists());
    }

    @Test
    public void utilityDecodesScaledAndSavesUnderUniqueNames() throws Exception {
        Bitmap landscape = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        String path = Utility.saveBitmap(TestSupport.app(), dir + "/u/shot.jpg", landscape);
        // A 400x300 image decoded with bounds 200 and 100 comes out 200 wide, and a 300x400 one
        // comes out 200 high, so the first bound limits the longer side.
        assertEquals(200, Utility.getBitmapDecode(path, 200, 100).getWidth());
        String portrait = Utility.saveBitmap(TestSupport.app(), dir + "/u/tall.jpg",
                Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
        assertEquals(200, Utility.getBitmapDecode(portrait, 200, 100).getHeight());
        assertNull(Utility.getBitmapDecode(dir + "/none.jpg", 10, 10));
        // Saving again to a taken path yields a fresh name each time instead of overwriting.
        String second = Utility.saveBitmap(TestSupport.app(), path, landscape);
        String third = Utility.saveBitmap(TestSupport.app(), path, landscape);
        assertNotEquals(path, second);
        assertNotEquals(second, third);
        assertTrue(new File(third).exists());
        // For a taken path a counter is put before the extension, as in shot0.jpg.
        assertEquals(dir + "/u/shot0.jpg", Utility.getValidFileName(TestSupport.app(), path));

        // The export is a same-length copy in the export folder under the original file name; a
        // missing source gives null.
        String export = Utility.makeExportFile(path);
        assertEquals(new File(Common.getExportDir(), "shot.jpg").getPath(), export);
        assertEquals(new File(path).length(), new File(export).length());
        assertNull(Utility.makeExportFile(dir + "/none.jpg"));

        Utility.copyDirectory(new File(dir, "u"), new File(dir, "u2"));
        // Folder u holds shot.jpg, tall.jpg and the two extra saves, so the copy has four entries.
        assertEquals(4, new File(dir, "u2").list().length);
    }

    @Test
    public void diagnosisTempKeepsOnlyTodaysCaptures() throws Exception {
        File today = new File(Utility.getDiagnosisCapturePath(TestSupport.app()));
        TestSupport.image(today);
        File old = new File(TestSupport.image(new File(Common.getDiagnosisDir(TestSupport.app()), "old.png")));
        // Dated two days back, so only this file falls outside today and is removed, while today's
        // capture path survives.
        old.setLastModified(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
        Utility.clearDiagnosisTemp(TestSupport.app());
        assertTrue(today.exists());
        assertFalse(old.exists());
    }

    /** The media store, as far as the scanner asks it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A thread-safe list, because the test thread polls it while the scanner's calls may
         * arrive from another thread.
         */
        static final List<String> SCANNED = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            SCANNED.add(arg);
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The remaining operations answer with empty results.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void mediaScanHandsEachFileToTheScanner() throws Exception {
        // The list is static and shared, so it is emptied before registering the stub under the
        // media store authority.
        MediaStoreProvider.SCANNED.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ArrayList<String> paths = new ArrayList<>(List.of(dir + "/a.jpg", dir + "/b.jpg"));
        new MediaScan(TestSupport.app(), paths);
        // Clearing the caller's list right after construction still expects a and b to be scanned.
        paths.clear();
        new MediaScan(TestSupport.app(), dir + "/c.jpg");
        // Polls up to 100 times 20 ms, two seconds in all, for the three scans.
        for (int i = 0; i < 100 && MediaStoreProvider.SCANNED.size() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(Set.of(dir + "/a.jpg", dir + "/b.jpg", dir + "/c.jpg"), new HashSet<>(MediaStoreProvider.SCANNED));
    }

    @Test
    public void dateIsLocalizedOrToday() {
        // The en-US short date for 2020, month 3, day 4 is 3/4/20; an empty month gives an empty
        // string.
        assertEquals("3/4/20", DateUtil.getDateString(TestSupport.app(), "2020", "3", "4"));
        assertEquals("", DateUtil.getDateString(TestSupport.app(), "2020", "", "4"));
        assertEquals("3/4/20", DateUtil.getDateStringWithToday(TestSupport.app(), "2020", "3", "4"));
        Calendar now = Calendar.getInstance();
        // Today's date becomes Today; Calendar months count from 0, hence the plus one.
        assertEquals("Today", DateUtil.getDateStringWithToday(TestSupport.app(), String.valueOf(now.get(Calendar.YEAR)),
                String.valueOf(now.get(Calendar.MONTH) + 1), String.valueOf(now.get(Calendar.DAY_OF_MONTH))));
    }

    @Test
    public void cameraViewOpensCameraZeroWithTheSensorOrientation() {
        // Each row is facing, sensor orientation and expected display orientation: front at 270
        // gives 90, back at 180 gives 180.
        int[][] sensors = {{Camera.CameraInfo.CAMERA_FACING_FRONT, 270, 90}, {Camera.CameraInfo.CAMERA_FACING_BACK, 180, 180}};
        for (int[] sensor : sensors) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = sensor[0];
            info.orientation = sensor[1];
            ShadowCamera.addCameraInfo(0, info);
            CameraView view = new CameraView(new SurfaceView(TestSupport.app()));
            boolean[] ready = {false};
            view.setCameraReadyCallback(() -> ready[0] = true);
            // Called directly since there is no real surface to create; it should open camera 0,
            // start the preview and fire the ready callback.
            view.surfaceCreated(view.surfaceHolder_);
            assertTrue(ready[0] && view.getCameraSurfaceState());
            assertEquals(640, view.GetParameters().getPreviewSize().width);
            assertEquals(view.GetParameters().getSupportedPreviewSizes(), view.getSupportedPreviewSize());
            // The camera sits in a private field, read by reflection so its shadow can be
            // inspected.
            ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(view, "camera_"));
            assertEquals(sensor[2], camera.getDisplayOrientation());
            assertTrue(camera.isPreviewing());
            boolean[] taken = {false};
            // The shadow camera runs the picture callback at once, so the flag is already set on
            // return.
            view.TakePicture((data, c) -> taken[0] = true);
            assertTrue(taken[0]);
            view.Release();
            assertTrue(camera.isReleased());
        }
    }

    @Test
    public void cameraViewForwardsCameraKeys() {
        List<Integer> keys = new ArrayList<>();
        CameraView view = new CameraView(new SurfaceView(TestSupport.app()));
        // With no key handler set, sending a key returns 0.
        assertEquals(0, view.sendCameraKey(1));
        // Keys arrive as messages whose what is the key value, delivered in order once the main
        // looper is idled.
        view.setKeyEventHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                keys.add(msg.what);
            }
        });
        view.sendCameraKey(1);
        view.sendCameraKey(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 2), keys);
    }
}
