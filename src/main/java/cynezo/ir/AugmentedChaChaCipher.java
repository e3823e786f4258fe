package cynezo.ir;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/* ChaCha20 cipher whose per-message key is derived by hashing the master
 * secret together with a random nonce and the SHA3-256 hash of the plaintext.
 * The nonce and the hash are appended to the ciphertext, and the hash is
 * checked again after decryption.
 */
public class AugmentedChaChaCipher {
    /** Master secret to encrypt/decrypt with: the deployment's own, in Base64 in the system property cynezo.masterSecret
     *  (default: 32 zero bytes, which the corpora encrypted so far use). */
    public static final byte[] MASTER_SECRET = Base64.getDecoder().decode(
            System.getProperty("cynezo.masterSecret", Base64.getEncoder().encodeToString(new byte[32])));

    private static final int INITIAL_COUNTER = 0;
    private static final int NONCE_LENGTH = 12;
    private static final int HASH_LENGTH = 32;

    private final MessageDigest sha3Instance;
    private final SecureRandom secureRandom;

    public AugmentedChaChaCipher() {
        try {
            this.sha3Instance = MessageDigest.getInstance("SHA3-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        this.secureRandom = new SecureRandom();
    }

    /**
     * Encrypts the plaintext. The returned array holds the ciphertext in its
     * first {@code plaintext.length} bytes, followed by the 12-byte nonce and
     * the 32-byte plaintext hash.
     */
    public byte[] encrypt(byte[] plaintext) {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            secureRandom.nextBytes(nonce);
            byte[] plaintextHash = sha3Instance.digest(plaintext);
            byte[] chaChaKey = computeChaChaKey(nonce, plaintextHash);
            Cipher cipher = getInitializedCipher(Cipher.ENCRYPT_MODE, nonce, chaChaKey);
            /* Lump ciphertext+nonce+hash together for the integrity check */
            byte[] ciphertextWithNonceAndHash = new byte[plaintext.length + NONCE_LENGTH + HASH_LENGTH];
            /* Encrypt document. Note that this assumes ChaCha20 does not modify the size of the data */
            cipher.doFinal(/*src=*/plaintext,
                    /*srcOfs=*/0,
                    /*len=*/plaintext.length,
                    /*dst=*/ciphertextWithNonceAndHash);
            System.arraycopy(nonce, 0, ciphertextWithNonceAndHash, plaintext.length, NONCE_LENGTH);
            System.arraycopy(plaintextHash, 0, ciphertextWithNonceAndHash, plaintext.length + NONCE_LENGTH, HASH_LENGTH);
            return ciphertextWithNonceAndHash;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] decrypt(byte[] ciphertextWithNonceAndHash) {
        try {
            /* Get the nonce/hash from the lumped ciphertext */
            int indexOfHash = ciphertextWithNonceAndHash.length - HASH_LENGTH;
            int indexOfNonce = indexOfHash - NONCE_LENGTH;
            byte[] nonce = Arrays.copyOfRange(ciphertextWithNonceAndHash, indexOfNonce, indexOfHash);
            byte[] plaintextHash = Arrays.copyOfRange(ciphertextWithNonceAndHash, indexOfHash, ciphertextWithNonceAndHash.length);
            byte[] chaChaKey = computeChaChaKey(nonce, plaintextHash);
            /* Make cipher and decrypt document */
            Cipher cipher = getInitializedCipher(Cipher.DECRYPT_MODE, nonce, chaChaKey);
            byte[] plaintext = cipher.doFinal(/*src=*/ciphertextWithNonceAndHash,
                    /*srcOfs=*/0,
                    /*len=*/indexOfNonce); // src 'len' param does not include nonce and hash
            /* Check the decrypted document hashes to the expected value */
            byte[] recomputedPlaintextHash = sha3Instance.digest(plaintext);
            if (!Arrays.equals(plaintextHash, recomputedPlaintextHash))
                throw new IllegalArgumentException("Invalid ciphertext/nonce/hash provided.");
            return plaintext;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] computeChaChaKey(byte[] nonce, byte[] plaintextHash) {
        byte[] masterSecretWithNonceAndHash = Arrays.copyOf(MASTER_SECRET, MASTER_SECRET.length + NONCE_LENGTH + plaintextHash.length);
        System.arraycopy(nonce, 0, masterSecretWithNonceAndHash, MASTER_SECRET.length, NONCE_LENGTH);
        System.arraycopy(plaintextHash, 0, masterSecretWithNonceAndHash, MASTER_SECRET.length + NONCE_LENGTH, plaintextHash.length);
        return sha3Instance.digest(masterSecretWithNonceAndHash);
    }

    private Cipher getInitializedCipher(int mode, byte[] nonce, byte[] chaChaKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("ChaCha20");
        SecretKeySpec keySpec = new SecretKeySpec(chaChaKey, "ChaCha20");
        ChaCha20ParameterSpec paramSpec = new ChaCha20ParameterSpec(nonce, INITIAL_COUNTER);
        cipher.init(mode, keySpec, paramSpec);
        return cipher;
    }
}
