/*
 * Tests the live camera page under native graphics. Before each test it logs in through
 * Host.startAndLogin, picks the camera with Host.camera and sets up VideoActivity for its handle.
 * After each test it pauses, stops and destroys that activity. Frames are read back from the
 * bitmap in the content layout's first ImageView and sorted with sky(). Which rows are sky then
 * shows the picture's orientation and the horizon's height. Controls are driven by clicks or touch
 * events and checked through texts, visibility, toasts, saved files and the library's audio
 * singletons.
 */
package com.galmevo.smarthome;

import static com.galmevo.smarthome.Host.camera;
import static com.galmevo.smarthome.Host.idle;
import static com.galmevo.smarthome.Host.startAndLogin;
import static com.galmevo.smarthome.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.media.AudioFormat;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.Equipment;
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.AudioPlayer;
import com.ixnezo.utils.AudioRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The live view of the gateway's camera, whose stand-in films a sky, a horizon and ground. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
	private Obj camera;
	private ActivityController<VideoActivity> controller;
	private VideoActivity video;

	@Before
	public void open() throws Exception {
		camera = camera(startAndLogin().handle);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
		it.putExtra("handle", camera.handle);
		controller = Robolectric.buildActivity(VideoActivity.class, it).setup();
		video = controller.get();
	}

	@After
	public void close() {
		// Every test must leave the activity in a state from which pause, stop and destroy can
		// run.
		controller.pause().stop().destroy();
	}

	private Bitmap shown() {
		LinearLayout content = (LinearLayout) video.findViewById(R.id.LinearLayout_page_video_camera_content);
		// The first child of the content layout must be an ImageView with a BitmapDrawable; tests
		// compare bitmap identity to tell whether a new frame arrived.
		return ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
	}

	private void click(int id) {
		video.findViewById(id).performClick();
	}

	private void touch(int id, int action) {
		// A single-pointer event at (1, 1) with zero times and no meta state; press-and-hold
		// controls react to DOWN and UP, not to clicks.
		video.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	private static boolean sky(int color) {
		// Blue above 150 with green below 150 counts as sky: a pixel with green 120 and blue 200
		// is sky, while green 160 or blue 150 is not.
		return Color.blue(color) > 150 && Color.green(color) < 150;
	}

	@Test
	public void streamShowsFramesAndStatsUntilStopped() {
		assertEquals(View.VISIBLE, video.findViewById(R.id.TextView_page_video_laoding).getVisibility());
		idle(2);
		// The loading label stays until the first frame arrives, and two seconds later it is gone.
		assertEquals(View.GONE, video.findViewById(R.id.TextView_page_video_laoding).getVisibility());
		Bitmap frame = shown();
		assertEquals(320, frame.getWidth());
		// In a 240-row frame, row 5 is sky and row 235 is ground, so the picture starts upright.
		assertTrue(sky(frame.getPixel(5, 5)));
		assertFalse(sky(frame.getPixel(5, 235)));
		idle(1);
		assertTrue(shown() != frame);
		// The stats come from the library: size, 10 FPS, one viewer, a speed in Kbps and the LD
		// preset as the current quality.
		assertEquals("320x240", text(video, R.id.TextView_page_video_quality));
		assertEquals("10 FPS", text(video, R.id.TextView_page_video_fps));
		assertEquals("1", text(video, R.id.TextView_page_video_people));
		assertTrue(text(video, R.id.TextView_page_video_speed).endsWith("Kbps"));
		assertEquals(text(R.string.video_quality_264_LD), text(video, R.id.TextView_page_video_current_quality));

		controller.pause().stop();
		// Once stopped, the library has no picture for the camera, and the page keeps showing the
		// same bitmap object.
		assertNull(CLib.ClVideoGetPicture(camera.handle));
		frame = shown();
		idle(1);
		assertSame(frame, shown());
		// Back in the resumed state, so the pause, stop and destroy in close() run in order.
		controller.start().resume();
	}

	@Test
	public void qualityPresetAndCustom() {
		idle(2);
		// Tapping the picture and then the quality item must leave the quality panel visible.
		click(R.id.ImageView_page_video_item_image);
		click(R.id.LinearLayout_page_video_quality);
		assertEquals(View.VISIBLE, video.findViewById(R.id.LinearLayout_video_camera_quality_panel).getVisibility());
		click(R.id.Button_page_video_quality_hd);
		// The HD preset toasts at once, and two seconds later frames are 640 wide.
		assertEquals(text(R.string.video_setquality_ok), ShadowToast.getTextOfLatestToast());
		idle(2);
		assertEquals(640, shown().getWidth());
		assertEquals("640x480", text(video, R.id.TextView_page_video_quality));
		assertEquals(text(R.string.video_quality_264_HD), text(video, R.id.TextView_page_video_current_quality));

		// Custom: a size, then one of the frame rates that the library offers for it
		click(R.id.LinearLayout_page_video_quality);
		click(R.id.Button_page_video_quality_diy);
		// Resolution buttons answer to touch DOWN and UP; choosing 1280x720 shows only the frame
		// rates offered for it, with 5 shown and 30 gone.
		touch(R.id.Button_page_video_quality_diy_resolution_1280_720, MotionEvent.ACTION_DOWN);
		touch(R.id.Button_page_video_quality_diy_resolution_1280_720, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, video.findViewById(R.id.Button_page_video_quality_diy_fps_5).getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.Button_page_video_quality_diy_fps_30).getVisibility());
		click(R.id.Button_page_video_quality_diy_fps_5);
		assertEquals(text(R.string.video_setquality_ok), ShadowToast.getTextOfLatestToast());
		idle(2);
		assertEquals("1280x720", text(video, R.id.TextView_page_video_quality));
		assertEquals("5 FPS", text(video, R.id.TextView_page_video_fps));
		assertEquals(text(R.string.video_quality_264_Diy), text(video, R.id.TextView_page_video_current_quality));
	}

	@Test
	public void flipTurnsThePictureOver() {
		idle(2);
		click(R.id.LinearLayout_page_video_flip);
		// After a second the flip has taken effect: ground at row 5 and sky at row 235.
		idle(1);
		assertFalse(sky(shown().getPixel(5, 5)));
		assertTrue(sky(shown().getPixel(5, 235)));
	}

	@Test
	public void ptzRollsTheHeadWhileHeld() {
		idle(2);
		// Just below the horizon: ground until the camera looks up and the horizon sinks
		assertFalse(sky(shown().getPixel(5, 130)));
		// The PTZ item must show the up control before the press.
		click(R.id.LinearLayout_page_video_ptz);
		assertEquals(View.VISIBLE, video.findViewById(R.id.RelativeLayout_page_video_cloud_up).getVisibility());
		// Holding up for one second of looper time tilts the view until the release, after which
		// row 130 has turned to sky.
		touch(R.id.RelativeLayout_page_video_cloud_up, MotionEvent.ACTION_DOWN);
		idle(1);
		touch(R.id.RelativeLayout_page_video_cloud_up, MotionEvent.ACTION_UP);
		idle(1);
		assertTrue(sky(shown().getPixel(5, 130)));
		// Released: the horizon stays where it is
		int below = shown().getPixel(5, 160);
		idle(1);
		// Another second after the release must not change whether row 160 is sky, showing the
		// motion stopped.
		assertEquals(sky(below), sky(shown().getPixel(5, 160)));
	}

	@Test
	public void snapshotIsSavedAndShownInTheCameraList() throws Exception {
		// A phone with a memory card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(R.id.LinearLayout_page_video_capture);
		// A capture before any frame has arrived toasts video_no_image; after two seconds a
		// capture succeeds.
		assertEquals(text(R.string.video_no_image), ShadowToast.getTextOfLatestToast());
		idle(2);
		click(R.id.LinearLayout_page_video_capture);
		assertEquals(text(R.string.video_cut_image_ok), ShadowToast.getTextOfLatestToast());
		// The snapshot lands under "ihome" on external storage, in the first subfolder listed,
		// which must hold exactly one file decoding to 320 wide.
		File[] days = new File(Environment.getExternalStorageDirectory(), "ihome").listFiles();
		File[] shots = days[0].listFiles();
		assertEquals(1, shots.length);
		byte[] jpeg = Files.readAllBytes(shots[0].toPath());
		assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

		click(R.id.TextView_page_video_title_left);
		assertTrue(video.isFinishing());
		// The title's left text closes the page, and Slave.getLastImgPath then finds a snapshot
		// for the camera's handle and serial.
		assertNotNull(Slave.getLastImgPath(video, camera.handle, camera.sn));
	}

	@Test
	public void listenMuteAndTalk() throws Exception {
		// The listener may run off the test thread, so writes and the checks below lock on this
		// list.
		final List<byte[]> heard = new ArrayList<byte[]>();
		ShadowAudioTrack.OnAudioDataWrittenListener ear = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				synchronized (heard) {
					// Each written block is stored as its own copy.
					heard.add(data.clone());
				}
			}
		};
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			idle(2);
			assertEquals(View.VISIBLE, video.findViewById(R.id.LinearLayout_page_video_mute).getVisibility());
			assertEquals(View.VISIBLE, video.findViewById(R.id.LinearLayout_page_video_voice).getVisibility());
			// Waits up to 40 times 50 ms, about 2 s, for the first audio block.
			for (int i = 0; i < 40 && heard.isEmpty(); i++)
				Thread.sleep(50);
			synchronized (heard) {
				assertFalse(heard.isEmpty());
				byte[] block = heard.get(0);
				int loud = 0;
				// Reads 16-bit little-endian samples, the low byte masked and the high byte
				// signed: bytes 0x10, 0xF0 give -4080, so 4080. A peak above 4000 means sound was
				// played, not silence.
				for (int i = 0; i + 1 < block.length; i += 2)
					loud = Math.max(loud, Math.abs((short) ((block[i] & 0xff) | (block[i + 1] << 8))));
				assertTrue(loud > 4000);
			}

			click(R.id.LinearLayout_page_video_mute);
			// Mute sets the AudioPlayer singleton's flag and switches the label to
			// video_mute_close.
			assertTrue(AudioPlayer.getInstance().getMute());
			assertEquals(text(R.string.video_mute_close), text(video, R.id.TextView_page_video_mute));

			click(R.id.LinearLayout_page_video_voice);
			assertEquals(View.VISIBLE, video.findViewById(R.id.RelativeLayout_page_video_record).getVisibility());
			// The talk button is press-and-hold: DOWN starts the AudioRecorder singleton and UP
			// stops it, with the label following.
			touch(R.id.RelativeLayout_page_video_speek, MotionEvent.ACTION_DOWN);
			assertTrue(AudioRecorder.getInstance().isRecording());
			assertEquals(text(R.string.video_speek_btn_pressed), text(video, R.id.TextView_page_video_voice));
			touch(R.id.RelativeLayout_page_video_speek, MotionEvent.ACTION_UP);
			assertFalse(AudioRecorder.getInstance().isRecording());
			assertEquals(text(R.string.video_speek_btn_nomarl), text(video, R.id.TextView_page_video_voice));
		} finally {
			// The listener is registered on ShadowAudioTrack itself, so it is removed even when an
			// assertion fails.
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
	}

	@Test
	public void equipmentListBesideTheVideo() {
		click(R.id.LinearLayout_page_video_eqcontrol);
		ListView list = (ListView) video.findViewById(R.id.list_eq_control);
		assertEquals(View.VISIBLE, list.getVisibility());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Equipment) list.getAdapter().getItem(i)).name);
		assertTrue(names.contains("TV"));
		assertTrue(names.contains("Air conditioner"));
		// Equipment with no learned key is left out
		assertFalse(names.contains("Front door"));
	}
}
