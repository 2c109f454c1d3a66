/*
 * Stand-in for the e-card reader: a javax.smartcardio TerminalFactory provider of the type
 * ECardStandIn. It is no driver; it lists a reader that holds the one stand-in card of the process
 * and a reader without a card.
 */
package stubs.ecard;

import java.security.Provider;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class ECardProvider extends Provider {

	// the type to name in javax.smartcardio.TerminalFactory.DefaultType
	public static final String TYPE = "ECardStandIn";

	public ECardProvider() {
		super(TYPE, "1.0", "Stand-in for the e-card and its reader");
		put("TerminalFactory." + TYPE, Factory.class.getName());
	}

	/**
	 * Lists the reader with the card, then the reader without one
	 */
	public static class Factory extends TerminalFactorySpi {

		private static final List<CardTerminal> TERMINALS = List.of(
				new ECardTerminal("Stand-in reader with e-card", new ECard()),
				new ECardTerminal("Stand-in reader without card", null));

		public Factory(Object aParameter) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State aState) {
					return TERMINALS;
				}

				@Override
				public boolean waitForChange(long aTimeout) {
					return false;
				}
			};
		}
	}
}
