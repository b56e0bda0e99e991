package valvadex.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpSession;

class LicenseTest {

	@Test
	void aConfiguredLicenceTextGetsNoProjectCodeSoTheAgentDoesNotConnect(@TempDir Path home) throws Exception {
		Files.writeString(home.resolve("valvadex.master.conf"), "license=any-licence-text\ncypher_level=0\n");
		System.setProperty("valvadex.home", home.toString());
		Configure.getInstance().reload();

		License.Key key = License.getKey(Configure.getInstance().license);
		assertEquals(0L, key.pcode);
		assertNull(key.security_key);
		assertEquals(0L, SecurityMaster.getInstance().PCODE);
		assertFalse(TcpSession.getInstance().open());
	}
}
