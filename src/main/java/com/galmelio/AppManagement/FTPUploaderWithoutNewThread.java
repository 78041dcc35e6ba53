/*
 * Uploads a local image or video file to a fixed FTPS server, or downloads it into the matching
 * local folder, on the caller's own thread. The caller sets the file and type with setNameAndType
 * and the direction with setConnectionType, then calls start. start connects through initialize,
 * runs uploadFile or downloadFile and closes the session in disconnect. Because start does network
 * I/O directly, it must not run on Android's main thread.
 */
package com.galmelio.AppManagement;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPUploaderWithoutNewThread {

	private static final String TAG_LOG = "Doctor chat debug";
	private static final String FTP_DOWNLOAD = "download";
	private static final String FTP_HOST = "ftp.uploads.example";
	private String FTP_USER = "img_user@uploads.example";
	private String FTP_PASSWORD = "<ftp-image-password>";

	/**
	 * Static final because the string switch in setConnectionType needs compile-time constants as
	 * case labels.
	 */
	private static final String FTP_UPLOAD = "upload";
	private String FTP_FOLDER = "/DoctorChat2/images/";
	FTPSClient ftp = null;

	private String filepath = ExternalStorageManagement.GALMELIO_IMAGE_PATH;
	private String connectionType = FTP_UPLOAD;
	private String filename;

	private void initialize(String host, String user, String pwd)
			throws Exception {
		// explicit FTPS: the server's certificate and host name are checked as for https
		ftp = new FTPSClient();
		ftp.setTrustManager(null);
		ftp.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		// the login command (with the password) is kept out of the log
		ftp.addProtocolCommandListener(new PrintCommandListener(
				new PrintWriter(System.out), true));
		ftp.connect(host);
		ftp.setBufferSize(1024000);

		// A non-positive greeting closes the socket and throws; start's catch logs it, and its
		// finally then finds the client no longer connected.
		int reply = ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftp.disconnect();
			throw new Exception("Exception in connecting to FTP Server");
		}
		ftp.login(user, pwd);
		ftp.execPBSZ(0);
		ftp.execPROT("P");
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
	}

	private void uploadFile(String localFileFullName, String fileName,
			String hostDir) {
		try (InputStream input = new FileInputStream(new File(localFileFullName))) {
			ftp.storeFile(hostDir + fileName, input);
		} catch (Exception e) {
			Log.d(TAG_LOG, "Errore in FTP upload");
		}
	}

	/**
	 * Opening the FileOutputStream creates or empties the local file first. Try-with-resources
	 * closes it before the delete runs. Both a false from retrieveFile and an exception leave ok
	 * false.
	 */
	private void downloadFile(String localFileFullName, String fileName,
			String hostDir) {
		File local = new File(localFileFullName);
		boolean ok = false;
		try (OutputStream output = new FileOutputStream(local)) {
			ok = ftp.retrieveFile(hostDir + fileName, output);
		} catch (Exception e) {
		}
		// a failed transfer leaves no empty or partial file, so the next load tries it again
		if (!ok) {
			Log.d(TAG_LOG, "Errore in FTP download");
			local.delete();
		}
	}

	private void disconnect() {
		if (ftp.isConnected()) {
			try {
				ftp.logout();
			} catch (IOException f) {
				// errors while closing the connection are ignored
			}
			try {
				ftp.disconnect();
			} catch (IOException f) {
			}
		}
	}

	/**
	 * Must be called before start, since a null filename makes the local path end in the text
	 * null. Types other than immagine or video, in any letter case, keep the previous settings.
	 */
	public void setNameAndType(String filename, String fileType) {
		this.filename = filename;

		if (fileType.equalsIgnoreCase("immagine")) {
			this.FTP_FOLDER = "/DoctorChat2/images/";
			this.filepath = ExternalStorageManagement.GALMELIO_IMAGE_PATH;
			this.FTP_USER = "img_user@uploads.example";
			this.FTP_PASSWORD = "<ftp-image-password>";
		} else if (fileType.equalsIgnoreCase("video")) {
			this.filepath = ExternalStorageManagement.GALMELIO_VIDEO_PATH;
			this.FTP_FOLDER = "/DoctorChat2/video/";
			this.FTP_USER = "video_user@uploads.example";
			this.FTP_PASSWORD = "<ftp-video-password>";
		}

	}

	/**
	 * Values other than upload or download in exactly that case leave the direction unchanged. A
	 * null argument throws NullPointerException from the string switch.
	 */
	public void setConnectionType(String downloadOrUpload) {
		switch (downloadOrUpload) {
		case FTP_UPLOAD:
			this.connectionType = FTP_UPLOAD;
			break;
		case FTP_DOWNLOAD:
			this.connectionType = FTP_DOWNLOAD;
			break;
		}
	}

	public void start() {
		try {
			Log.d(TAG_LOG, "FTP Start");
			initialize(FTP_HOST, FTP_USER, FTP_PASSWORD);
			String fullname = filepath + filename;
			// Any direction other than upload means download, and the same local path is the
			// source of an upload and the target of a download.
			if (this.connectionType.equalsIgnoreCase(FTP_UPLOAD)) {
				uploadFile(fullname, filename, FTP_FOLDER);
			} else {
				downloadFile(fullname, filename, FTP_FOLDER);
			}
		} catch (Exception e) {
			Log.d(TAG_LOG, "Eccezione in FTP Uploader!! ");
		} finally {
			disconnect();
		}

		// These lines run whatever the outcome, so the message alone does not mean the transfer
		// worked.
		Log.d(TAG_LOG, "FTP Finito ");
		Log.d(TAG_LOG, "File scaricato: " + this.filepath + this.filename
				+ " - da: " + this.FTP_FOLDER);
	}

}
