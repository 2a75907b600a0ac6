/*
 * Checks Crypto's X25519 key agreement against fixed known-answer values. It also checks that an
 * Identity file reopens only under the master key it was saved with, and that PunchTicket
 * signatures verify only under the signer's key.
 */
package com.jalrenex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import org.junit.Test;

public class CryptoTest {
    /**
     * Parses hex two characters per byte, e.g. "0aff" gives {10, -1}; an odd trailing character is
     * ignored and a non-hex pair throws NumberFormatException.
     */
    static byte[] h(String s) { byte[] b = new byte[s.length() / 2]; for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16); return b; }

    @Test public void x25519GivesRfc7748Results() throws Exception {
        KeyPair alice = Crypto.xPair(h("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a"));
        KeyPair bob = Crypto.xPair(h("5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb"));
        assertEquals("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a", Crypto.hex(Crypto.rawPub(alice.getPublic())));
        assertEquals("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f", Crypto.hex(Crypto.rawPub(bob.getPublic())));
        String k = "4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742";
        // The shared secret must match in both directions: once through a raw-key export and
        // importXPub round trip, and once with the public key object directly.
        assertEquals(k, Crypto.hex(Crypto.ecdh(alice.getPrivate(), Crypto.importXPub(Crypto.rawPub(bob.getPublic())))));
        assertEquals(k, Crypto.hex(Crypto.ecdh(bob.getPrivate(), alice.getPublic())));
        assertEquals("c3da55379de9c6908e94ea4df28d084f32eccf03491c71f754b4075577a28552", Crypto.hex(X25519.agree(
            h("a546e36bf0527c9d3b16154b82465edd62144c0ac1fc5a18506a2244ba449ac4"), h("e6db6867583030db3594c1a424b15f7c726624ec26b3353b10a903a6d0ab1c4c"))));
        assertThrows(GeneralSecurityException.class, () -> Crypto.ecdh(alice.getPrivate(), Crypto.importXPub(new byte[32])));
    }

    @Test public void identitySurvivesSaveAndLoadOnlyUnderItsKey() throws Exception {
        File f = new File(Files.createTempDirectory("id").toFile(), "idfile");
        byte[] master = Crypto.rnd(32);
        Identity a = Identity.generate();
        a.save(f, master);
        Identity b = Identity.load(f, master);
        assertEquals(a.id(), b.id());
        assertArrayEquals(a.xPub(), b.xPub());
        // Signing with the loaded private key and verifying with the original public key proves
        // the signing key pair itself survived, not just the id.
        assertTrue(Crypto.verify("m".getBytes(), Crypto.sign("m".getBytes(), b.ed.getPrivate()), Crypto.importEdPub(a.edPub())));
        // A fresh random 32-byte key other than the master must make load fail with IOException.
        assertThrows(IOException.class, () -> Identity.load(f, Crypto.rnd(32)));
    }

    @Test public void punchTicketVerifiesOnlyUnderItsSigner() throws Exception {
        Identity me = Identity.generate(), other = Identity.generate();
        PunchTicket t = PunchTicket.parse(PunchTicket.make(me, other.id(), "1.2.3.4:46811").bytes());
        assertEquals(me.id(), t.fromId);
        assertEquals("1.2.3.4:46811", t.addrs);
        assertTrue(t.signedAs(Crypto.importEdPub(me.edPub())));
        assertFalse(t.signedAs(Crypto.importEdPub(other.edPub())));
        byte[] peek = PunchTicket.attest(me, other.id(), "5.6.7.8:1");
        // peekVerify returns an array whose second element is the attested address, and null when
        // checked under another identity's key.
        assertEquals("5.6.7.8:1", PunchTicket.peekVerify(peek, Crypto.importEdPub(me.edPub()))[1]);
        assertNull(PunchTicket.peekVerify(peek, Crypto.importEdPub(other.edPub())));
    }
}
