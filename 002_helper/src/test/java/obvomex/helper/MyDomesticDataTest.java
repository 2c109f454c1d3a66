/*
 * Builds one fixed-width record from eleven space-padded fields and expects MyDomesticData, given
 * the CustomerDomesticData holding it, to return every named field from its own offset.
 */
package obvomex.helper;

import static org.junit.Assert.assertEquals;

import com.zenbetec.cda.lib.CustomerDomesticData;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MyDomesticDataTest {

	@Test
	public void namedFieldsAreReadAtTheirOffsets() {
		// Offsets follow from the widths 12, 20, 128, 128, 10, 10, 128, 512, 20, 20 and 3. Blood
		// group starts at 0, eye color at 12, place of birth at 32, full name at 160, FIN at 288,
		// document number at 298, the unchecked field at 308, address at 436, marital status at
		// 948, military status at 968, and height at 988. That makes 991 bytes in all.
		String record = String.format("%-12s%-20s%-128s%-128s%-10s%-10s%-128s%-512s%-20s%-20s%-3s",
				"A Rh+", "Brown", "Sample Town", "Jane Sample", "7SAMPLE", "AA0000001", "unread",
				"1 Sample Street", "Married", "Not liable", "170");
		CustomerDomesticData cdaData = new CustomerDomesticData();
		cdaData.setData(record.getBytes(StandardCharsets.UTF_8));
		MyDomesticData fields = new MyDomesticData(cdaData);
		// %-Ns pads each field with spaces, so every value is trimmed before comparing.
		assertEquals("A Rh+", fields.getBloodGroup().trim());
		assertEquals("Brown", fields.getEyeColor().trim());
		assertEquals("Sample Town", fields.getPlaceOfBirth().trim());
		assertEquals("Jane Sample", fields.getFullName().trim());
		assertEquals("7SAMPLE", fields.getFin().trim());
		assertEquals("AA0000001", fields.getDocumentNumber().trim());
		assertEquals("1 Sample Street", fields.getAddress().trim());
		assertEquals("Married", fields.getMaritalStatus().trim());
		assertEquals("Not liable", fields.getMilitaryStatus().trim());
		assertEquals("170", fields.getHeight().trim());
	}
}
