/*
 * Stand-in for the e-card with the CDA applet: no rebuilt applet, it answers the commands that
 * CDALibrary sends from the state those commands change. It trusts certificates by the names of
 * their authorities and checks no signature.
 */
package stubs.ecard;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class ECard extends Card {

	// the root CA names that REQUEST ACCESS answers, trusted from the start
	static final String ROOT_CA_READ = "CAR00001";
	static final String ROOT_CA_WRITE = "CAW00001";

	// P1 of REQUEST ACCESS
	private static final int READ = 0x06;
	private static final int WRITE = 0x09;

	// the files, in the order that reads at offset 0 go through them
	private static final int CERTIFICATE = 0;
	private static final int SIGNATURE = 1;
	private static final int DATA = 2;

	private static final int SW_OK = 0x9000;
	private static final int SW_SECURITY_STATUS = 0x6982;
	private static final int SW_CONDITIONS = 0x6985;
	private static final int SW_WRONG_DATA = 0x6A80;
	private static final int SW_FILE_NOT_FOUND = 0x6A82;
	private static final int SW_WRONG_OFFSET = 0x6B00;
	private static final int SW_CERTIFICATE_REJECTED = 0x6B02;
	private static final int SW_UNKNOWN_INS = 0x6D00;

	private final SecureRandom random = new SecureRandom();
	private final Set<String> trusted = new HashSet<>(List.of(ROOT_CA_READ, ROOT_CA_WRITE));
	private final byte[][] files = new byte[3][];

	// the authentication that REQUEST ACCESS started
	private int requested;
	private int granted;
	private boolean certificateAccepted;
	private byte[] challenge;
	// the blocks of the current command chain
	private byte[] chain = new byte[0];
	private int currentFile = -1;

	private final CardChannel basicChannel = new CardChannel() {
		@Override
		public Card getCard() {
			return ECard.this;
		}

		@Override
		public int getChannelNumber() {
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU aCommand) {
			// MANAGE CHANNEL commands are answered here instead of rejected with
			// IllegalArgumentException as in javax.smartcardio.
			synchronized (ECard.this) {
				try {
					return new ResponseAPDU(answer(aCommand));
				} catch (IndexOutOfBoundsException e) {
					return new ResponseAPDU(status(SW_WRONG_DATA));
				}
			}
		}

		@Override
		public int transmit(ByteBuffer aCommand, ByteBuffer aResponse) {
			byte[] response = transmit(new CommandAPDU(aCommand)).getBytes();
			aResponse.put(response);
			return response.length;
		}

		@Override
		public void close() {
			throw new IllegalStateException("The basic channel cannot be closed");
		}
	};

	private byte[] answer(CommandAPDU aCommand) {
		int offset = aCommand.getP1() << 8 | aCommand.getP2();
		// class byte 10 marks a block that more blocks of the chain follow
		boolean lastBlock = (aCommand.getCLA() & 0x10) == 0;
		switch (aCommand.getINS()) {
		case 0xA4: // SELECT
			return status(SW_OK);
		case 0x02: // REQUEST ACCESS
			if (aCommand.getCLA() == 0x80 && (aCommand.getP1() == READ || aCommand.getP1() == WRITE)) {
				requested = aCommand.getP1();
				granted = 0;
				certificateAccepted = false;
				challenge = null;
				chain = new byte[0];
				currentFile = -1;
				return status((requested == READ ? ROOT_CA_READ : ROOT_CA_WRITE).getBytes(StandardCharsets.US_ASCII), SW_OK);
			}
			break;
		case 0x2A: // PERFORM SECURITY OPERATION
			if (aCommand.getP2() == 0xBE) {
				return verifyCertificate(aCommand.getData(), lastBlock);
			}
			if (aCommand.getP2() == 0xA8) {
				// VERIFY DIGITAL SIGNATURE: the signature over the data is kept
				if (granted != WRITE) {
					return status(SW_SECURITY_STATUS);
				}
				byte[] signature = value(aCommand.getData(), 0x9E);
				if (signature == null) {
					return status(SW_WRONG_DATA);
				}
				files[SIGNATURE] = signature;
				return status(SW_OK);
			}
			break;
		case 0x84: // GET CHALLENGE
			challenge = new byte[8];
			random.nextBytes(challenge);
			return status(challenge, SW_OK);
		case 0x82: // EXTERNAL AUTHENTICATE
			if (challenge == null || !certificateAccepted) {
				return status(SW_CONDITIONS);
			}
			challenge = null;
			granted = requested;
			return status(SW_OK);
		case 0xB0: // READ BINARY
			return readBinary(offset, aCommand.getNe());
		case 0xD0: // WRITE BINARY
			return writeBinary(offset, aCommand.getData(), lastBlock);
		default:
			break;
		}
		return status(SW_UNKNOWN_INS);
	}

	/**
	 * On the last block, trusts the certificate's holder if the card trusts its authority
	 */
	private byte[] verifyCertificate(byte[] aBlock, boolean aLastBlock) {
		chain = place(chain, chain.length, aBlock);
		if (!aLastBlock) {
			return status(SW_OK);
		}
		byte[] body = value(value(chain, 0x7F21), 0x7F4E);
		chain = new byte[0];
		byte[] authority = value(body, 0x42);
		byte[] holder = value(body, 0x5F20);
		if (authority == null || holder == null) {
			return status(SW_WRONG_DATA);
		}
		certificateAccepted = trusted.contains(new String(authority, StandardCharsets.US_ASCII));
		if (!certificateAccepted) {
			return status(SW_CERTIFICATE_REJECTED);
		}
		trusted.add(new String(holder, StandardCharsets.US_ASCII));
		return status(SW_OK);
	}

	/**
	 * Reads a file from the offset; a read at offset 0 moves on to the next file
	 */
	private byte[] readBinary(int anOffset, int aLength) {
		if (granted != READ) {
			return status(SW_SECURITY_STATUS);
		}
		if (anOffset == 0) {
			currentFile++;
		}
		if (currentFile >= files.length || files[currentFile] == null) {
			return status(SW_FILE_NOT_FOUND);
		}
		byte[] file = files[currentFile];
		if (anOffset > file.length) {
			return status(SW_WRONG_OFFSET);
		}
		return status(Arrays.copyOfRange(file, anOffset, Math.min(file.length, anOffset + aLength)), SW_OK);
	}

	/**
	 * Writes a block at the offset; the blocks of a chain make one file, the terminal certificate
	 * if it starts with tag E3, the data if it starts with tag C1
	 */
	private byte[] writeBinary(int anOffset, byte[] aBlock, boolean aLastBlock) {
		if (granted != WRITE) {
			return status(SW_SECURITY_STATUS);
		}
		chain = place(chain, anOffset, aBlock);
		if (!aLastBlock) {
			return status(SW_OK);
		}
		byte[] file = chain;
		chain = new byte[0];
		if (file[0] == (byte) 0xE3) {
			files[CERTIFICATE] = file;
		} else if (file[0] == (byte) 0xC1) {
			files[DATA] = file;
		} else {
			return status(SW_WRONG_DATA);
		}
		return status(SW_OK);
	}

	private static byte[] place(byte[] aChain, int anOffset, byte[] aBlock) {
		byte[] result = Arrays.copyOf(aChain, Math.max(aChain.length, anOffset + aBlock.length));
		System.arraycopy(aBlock, 0, result, anOffset, aBlock.length);
		return result;
	}

	/**
	 * @return the value of the first data object of the tag (one or two bytes) in aData, or null
	 */
	private static byte[] value(byte[] aData, int aTag) {
		int pos = 0;
		while (aData != null && pos < aData.length) {
			int tag = aData[pos++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				tag = tag << 8 | aData[pos++] & 0xFF;
			}
			int length = aData[pos++] & 0xFF;
			if (length > 0x80) {
				int lengthBytes = length & 0x7F;
				length = 0;
				while (lengthBytes-- > 0) {
					length = length << 8 | aData[pos++] & 0xFF;
				}
			}
			if (tag == aTag) {
				return Arrays.copyOfRange(aData, pos, pos + length);
			}
			pos += length;
		}
		return null;
	}

	private static byte[] status(int aStatusWord) {
		return status(new byte[0], aStatusWord);
	}

	private static byte[] status(byte[] aData, int aStatusWord) {
		byte[] response = Arrays.copyOf(aData, aData.length + 2);
		response[aData.length] = (byte) (aStatusWord >> 8);
		response[aData.length + 1] = (byte) aStatusWord;
		return response;
	}

	@Override
	public ATR getATR() {
		return new ATR(new byte[] { 0x3B, 0x00 });
	}

	@Override
	public String getProtocol() {
		return "T=1";
	}

	@Override
	public CardChannel getBasicChannel() {
		return basicChannel;
	}

	@Override
	public CardChannel openLogicalChannel() throws CardException {
		throw new CardException("The stand-in has no logical channels");
	}

	/**
	 * Empty here; a javax.smartcardio Card takes exclusive access to the card.
	 */
	@Override
	public void beginExclusive() {
	}

	@Override
	public void endExclusive() {
	}

	@Override
	public byte[] transmitControlCommand(int aControlCode, byte[] aCommand) throws CardException {
		throw new CardException("The stand-in takes no control commands");
	}

	/**
	 * Does nothing here. After disconnect, a javax.smartcardio Card throws IllegalStateException
	 * on later card calls, but this card stays usable.
	 */
	@Override
	public void disconnect(boolean aReset) {
	}
}
