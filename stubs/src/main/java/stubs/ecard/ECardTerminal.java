/*
 * Stand-in for an e-card reader: no device, it hands out the stand-in card it holds, or has none.
 */
package stubs.ecard;

import javax.smartcardio.Card;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

public class ECardTerminal extends CardTerminal {

	private final String name;
	private final ECard card;

	/**
	 * @param aName the reader's name
	 * @param aCard the card in the reader, null for none
	 */
	ECardTerminal(String aName, ECard aCard) {
		name = aName;
		card = aCard;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Card connect(String aProtocol) throws CardNotPresentException {
		if (card == null) {
			throw new CardNotPresentException("No card in " + name);
		}
		return card;
	}

	@Override
	public boolean isCardPresent() {
		return card != null;
	}

	@Override
	public boolean waitForCardPresent(long aTimeout) {
		return isCardPresent();
	}

	@Override
	public boolean waitForCardAbsent(long aTimeout) {
		return !isCardPresent();
	}

	@Override
	public String toString() {
		return name;
	}
}
