/*
 * Tests the chat's media flows under Robolectric. Attaching a camera photo, a gallery photo drawn
 * over in a dialog, and a camera video must each add a row to the chat. The file must then reach
 * the FTP folder under target/stubs/ftp and be sent as a message holding its address. Further
 * tests cover FTPUploader on a missing file, a missing received video, and the download of
 * received media. The helpers build small encoded pictures, make the attachment intents resolve
 * and read the last adapter row. Waits go through TestSupport.until because uploads and sends
 * finish asynchronously.
 */
package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.FTPUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

	/**
	 * A 60x40 picture of one colour in the given format; the width of 60 is what the download test
	 * later checks on the shown bitmap.
	 */
	private static byte[] picture(Bitmap.CompressFormat format) {
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 90, out);
		return out.toByteArray();
	}

	private static void write(File f, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	/**
	 * The place where the FTP side keeps an uploaded file, by folder: images or video.
	 */
	private static File onFtp(String folder, String name) {
		return new File("target/stubs/ftp/DoctorChat2/" + folder, name);
	}

	/** Chooses an item of the attachment popup, with an app there to answer the intent it starts. */
	private static ShadowActivity.IntentForResult attach(Activity a, int item, Intent handled) {
		// Gives the intent a matching activity in the shadow package manager, so a query for a
		// handler finds one.
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = "com.example.camera";
		r.activityInfo.name = "Camera";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(handled, r);
		a.findViewById(R.id.imagebutton_allegato).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the chosen item, as a tap on it would.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
		// Returns the startActivityForResult call that followed; its intent is fed back later
		// through receiveResult.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private static String lastRow(Activity_chat a, String key) {
		// Each row is a map, and the key picks the field, for example immagine for an image file
		// name or nomeFileVideo for a video.
		return ((Map<?, ?>) ((ListView) a.findViewById(R.id.lista_chat)).getAdapter().getItem(ChatTest.rows(a) - 1)).get(key).toString();
	}

	/**
	 * Fills ids with the logged-in user, the other participant and the new case chat, in that
	 * order, so tests can check messages by chat id.
	 */
	private static Activity_chat openNewChat(String[] ids) throws Exception {
		ids[0] = TestSupport.loginNewUser("Marco");
		ids[1] = TestSupport.otherUser("Luca");
		ids[2] = TestSupport.newChat("CREATE_CASE_CHAT", ids[1] + "," + ids[0], "Caso foto");
		return ChatTest.open(ids[2], "Caso foto");
	}

	@Test
	public void cameraPhotoIsUploadedAndSent() throws Exception {
		String[] ids = new String[3];
		Activity_chat a = openNewChat(ids);
		ShadowActivity.IntentForResult camera = attach(a, R.id.allega_foto, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		// The app chose where the camera writes; the test writes a JPEG there itself before
		// reporting RESULT_OK.
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		write(photo, picture(Bitmap.CompressFormat.JPEG));
		// The result data is null, as with a camera that saved to EXTRA_OUTPUT.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The row must exist as soon as the result is delivered, before the upload finishes.
		assertEquals(photo.getName(), lastRow(a, "immagine"));
		// The upload counts as done when the FTP copy has the same byte count as the local file.
		TestSupport.until(() -> onFtp("images", photo.getName()).length() == photo.length());
		TestSupport.until(() -> TestSupport.messages(ids[2]).contains("http://www.chat-server.example/app2/images/" + photo.getName()));
	}

	@Test
	public void galleryPhotoIsDrawnOverUploadedAndSent() throws Exception {
		String[] ids = new String[3];
		Activity_chat a = openNewChat(ids);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		byte[] png = picture(Bitmap.CompressFormat.PNG);
		// The resolver serves the PNG bytes for the picked Uri, with a new stream for each open.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
		ShadowActivity.IntentForResult pick = attach(a, R.id.allega_foto_gallery, new Intent(Intent.ACTION_PICK).setType("image/*"));
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Dialog d = ShadowDialog.getLatestDialog();
		// Waits until the drawing dialog is showing before tapping its controls.
		TestSupport.until(d::isShowing);
		// Picks the red tool and then sends; the sent image gets a generated name, which is read
		// back from the last row.
		d.findViewById(R.id.strumento_rosso).performClick();
		d.findViewById(R.id.FrameLayout_invia).performClick();
		String name = lastRow(a, "immagine");
		// Both conditions are required: the file is on FTP and the dialog has closed.
		TestSupport.until(() -> onFtp("images", name).length() > 0 && !d.isShowing());
		TestSupport.until(() -> TestSupport.messages(ids[2]).contains("/app2/images/" + name));
	}

	@Test
	public void videoIsUploadedAndSent() throws Exception {
		String[] ids = new String[3];
		Activity_chat a = openNewChat(ids);
		ShadowActivity.IntentForResult camera = attach(a, R.id.allega_video, new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
		File video = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// 4096 zero bytes; only the length is compared, not the content.
		write(video, new byte[4096]);
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(video.getName(), lastRow(a, "nomeFileVideo"));
		TestSupport.until(() -> onFtp("video", video.getName()).length() == video.length());
		TestSupport.until(() -> TestSupport.messages(ids[2]).contains("http://www.chat-server.example/app2/video/" + video.getName()));
	}

	/**
	 * Writes a file into the local media folder, uploads it with FTPUploader, waits until the FTP
	 * copy has full length and then deletes the local copy. A later download must therefore
	 * recreate the file, and the returned File is kept only for its path and name.
	 */
	private static File upload(String name, String type, String dir, String folder, byte[] data) throws Exception {
		ExternalStorageManagement.initialize();
		File local = new File(dir, name);
		write(local, data);
		FTPUploader u = new FTPUploader();
		u.setNameAndType(name, type);
		u.execute();
		TestSupport.until(() -> onFtp(folder, name).length() == data.length);
		local.delete();
		return local;
	}

	private static boolean logged(String start) {
		// Looks for a log entry under the app's debug tag whose message starts with the given
		// text.
		return ShadowLog.getLogsForTag("Doctor chat debug").stream().anyMatch(l -> l.msg.startsWith(start));
	}

	@Test
	public void failedUploadIsNotLoggedAsDone() {
		FTPUploader u = new FTPUploader();
		// nanoTime makes a name that no earlier upload has used, so the transfer fails.
		u.setNameAndType("none" + System.nanoTime() + ".png", "immagine");
		u.execute();
		// Waits for the end-of-transfer log, then checks that the success log was never written.
		TestSupport.until(() -> logged("FTP Finito"));
		assertFalse(logged("File scaricato"));
	}

	@Test
	public void missingVideoLeavesNoLocalFile() throws Exception {
		String me = TestSupport.loginNewUser("Marco"), other = TestSupport.otherUser("Luca");
		String chat = TestSupport.newChat("CREATE_CASE_CHAT", other + "," + me, "Caso video");
		String name = "none" + System.nanoTime() + ".mp4";
		TestSupport.send(other, chat, "http://www.chat-server.example/app2/video/" + name);
		ChatTest.open(chat, "Caso video");
		// The message points at a video the server does not have, and opening the chat must leave
		// no file of that name in the local video folder.
		assertFalse(new File(ExternalStorageManagement.GALMELIO_VIDEO_PATH + name).exists());
	}

	@Test
	public void receivedImageAndVideoAreDownloadedAndShown() throws Exception {
		String me = TestSupport.loginNewUser("Marco"), other = TestSupport.otherUser("Luca");
		String chat = TestSupport.newChat("CREATE_CASE_CHAT", other + "," + me, "Caso media");
		String stamp = "" + System.nanoTime();
		File image = upload("img" + stamp + ".png", "immagine", ExternalStorageManagement.GALMELIO_IMAGE_PATH, "images",
				picture(Bitmap.CompressFormat.PNG));
		File video = upload("vid" + stamp + ".mp4", "video", ExternalStorageManagement.GALMELIO_VIDEO_PATH, "video", new byte[2048]);
		TestSupport.send(other, chat, "http://www.chat-server.example/app2/images/" + image.getName());
		TestSupport.send(other, chat, "http://www.chat-server.example/app2/video/" + video.getName());
		Activity_chat a = ChatTest.open(chat, "Caso media");
		// Three rows are expected, with the image at index 1 and the video at index 2.
		assertEquals(3, ChatTest.rows(a));
		// upload deleted both local files, so their size and presence here show that opening the
		// chat downloaded them again.
		assertEquals(2048, video.length());
		assertTrue(image.exists());
		View imageRow = ChatTest.row(a, 1);
		assertEquals(View.VISIBLE, imageRow.findViewById(R.id.LinearLayout_image_chat).getVisibility());
		Bitmap shown = ((BitmapDrawable) ((ImageView) imageRow.findViewById(R.id.img_chat_message)).getDrawable()).getBitmap();
		// 60 is the width of the source picture, so the image row shows it at full width.
		assertEquals(60, shown.getWidth());
		assertNotNull(ChatTest.row(a, 2).findViewById(R.id.imageView_play));
	}
}
