// Stand-in for the ad service behind GET_BANNER (messaging-host.example/api/endpoint.php):
// always one placeholder banner image, served by StubServer, and one link.
package stubs;

final class Banner {
	static final String IMAGE = "banner.png";

	static String reply() {
		return "{\"result\":[{\"immagine\":\"http://messaging-host.example/api/images/" + IMAGE
				+ "\",\"link\":\"http://www.clinic-app.example/\"}]}";
	}
}
