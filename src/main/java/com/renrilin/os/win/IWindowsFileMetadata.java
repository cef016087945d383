package com.renrilin.os.win;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;

import java.io.IOException;

/**
 * File version information is represented below.
 *
 * <p>The following fields are required to fetch the file version information:</p>
 * <ul>
 *     <li><b>Language ID</b>: an unsigned 16 bit value representing language</li>
 *     <li><b>Code Page</b>: an unsigned 16 bit value representing the character (sets) supported for the binary</li>
 * </ul>
 * <p>
 * The ID, here, represents the range of values defined <a href=
 * "https://docs.microsoft.com/en-us/windows/desktop/menurc/versioninfo-resource#langid">here</a>
 * and the Character Set represents the range of values defined <a href=
 * "https://docs.microsoft.com/en-us/windows/desktop/menurc/versioninfo-resource#code-page">here</a>
 * </p>
 * <p>
 * The <u><b>Standard Fields</b></u> that are typically present in a binary is as follows:
 * </p>
 * <p>
 *     <table border="1|1">
 *         <thead>
 *             <tr>
 *                 <th>Entry</th>
 *                 <th>Description</th>
 *             </tr>
 *         </thead>
 *         <tbody>
 *             <tr>
 *                 <td>Comments</td>
 *                 <td>Additional information that should be displayed for diagnostic purposes.</td>
 *             </tr>
 *             <tr>
 *                 <td>CompanyName</td>
 *                 <td>Company that produced the file---for example, "Microsoft Corporation" or "Standard Microsystems Corporation, Inc." This string is required.</td>
 *             </tr>
 *             <tr>
 *                 <td>FileDescription</td>
 *                 <td>File description to be presented to users. This string may be displayed in a list box when the user is choosing files to install---for example, "Keyboard Driver for AT-Style Keyboards". This string is required.</td>
 *             </tr>
 *             <tr>
 *                 <td>FileVersion</td>
 *                 <td>Version number of the file---for example, "3.10" or "5.00.RC2". This string is required.</td>
 *             </tr>
 *             <tr>
 *                 <td>InternalName</td>
 *                 <td>Internal name of the file, if one exists---for example, a module name if the file is a dynamic-link library. If the file has no internal name, this string should be the original filename, without extension. This string is required.</td>
 *             </tr>
 *             <tr>
 *                 <td>LegalCopyright</td>
 *                 <td>Copyright notices that applies to the file. This should include the full text of all notices, legal symbols, copyright dates, and so on. This string is optional.</td>
 *             </tr>
 *             <tr>
 *                 <td>OriginalFilename</td>
 *                 <td>Original name of the file, not including a path. This information enables an application to determine whether a file has been renamed by a user---for example, to determine the file's version without searching by an unknown name. This string is required.</td>
 *             </tr>
 *             <tr>
 *                 <td>ProductName</td>
 *                 <td>Name of the product with which the file is distributed---for example, "Microsoft Windows". This string is required.</td>
 *             </tr>
 *             <tr>
 *                 <td>ProductVersion</td>
 *                 <td>Version of the product with which the file is distributed---for example, 3.10 or 5.00.RC2. This string is required.</td>
 *             </tr>
 *         </tbody>
 *     </table>
 * </p>
 */
public interface IWindowsFileMetadata {

	/**
	 * Each keyword is the name of a string value under a StringFileInfo block. It is placed
	 * verbatim into the query path, so it must match the resource entry name exactly.
	 */
	enum FileInformationKey {
		/**
		 * Lookups use toString, so renaming a constant does not change the queried name as long as
		 * its keyword stays the same.
		 */
		Comments("Comments"), InternalName("InternalName"), ProductName("ProductName"),
		CompanyName("CompanyName"), LegalCopyright("LegalCopyright"), ProductVersion("ProductVersion"),
		FileDescription("FileDescription"), LegalTrademarks("LegalTrademarks"),
		PrivateBuild("PrivateBuild"), FileVersion("FileVersion"), OriginalFilename("OriginalFilename"),
		SpecialBuild("SpecialBuild");

		private final String keyword;

		FileInformationKey(String keyword) {
			this.keyword = keyword;

		}

		/**
		 * Returns the resource entry name rather than the constant name. The two are equal today,
		 * but only this one is queried.
		 */
		@Override
		public String toString() {
			return keyword;
		}
	}

	/**
	 * This method will find the file version information for the provided file (filepath) using the
	 * default {@link WinDef.LCID} value set on the object. The default LCID is English (US).
	 *
	 * @param filePath - Path to the file to be read for purposes of file information.
	 * @param key      - The key that needs to be looked up in the version information
	 * @return the requested information.
	 */
	String getFileMetadataInformation(final String filePath, final FileInformationKey key) throws IOException;

	/**
	 * This method will find the file version information for the file (filepath) using the provided LCID.
	 *
	 * @param filePath The path to the file to be read for purposes of file information.
	 * @param key      The key that needs to be looked up in the version information
	 * @param localeId The {@link WinDef.LCID}
	 * @return the requested information.
	 */
	String getFileMetadataInformation(final String filePath, final FileInformationKey key, final WinDef.LCID localeId) throws IOException;

	/**
	 * Represents the Language Id and Code Page information as a structure.
	 *
	 * <p><table border="1|1">
	 *     <thead>
	 *         <tr><th>Entry</th><th>Description</th></tr>
	 *     </thead>
	 *     <tbody>
	 *         <tr><td>language</td><td>The language is of the value {@link WinDef.WORD} as defined <a href=
	 *         "https://docs.microsoft.com/en-us/windows/desktop/menurc/versioninfo-resource#langid">here</a>
	 *         </td></tr>
	 *         <tr><td>codePage</td><td>The code page as defined by the value {@link WinDef.WORD} identified
	 *         <a href="https://docs.microsoft.com/en-us/windows/desktop/menurc/versioninfo-resource#code-page">here</a>
	 *         </td></tr>
	 *     </tbody>
	 * </table></p>
	 */
	@Structure.FieldOrder({"language", "codePage"})
	class LanguageAndCodePage extends Structure {

		// Pointer-passing form of the structure, for native calls that take or return a
		// LanguageAndCodePage by reference.
		public static class ByReference extends LanguageAndCodePage implements Structure.ByReference {

			public ByReference() {
				super();
			}

			/**
			 * Goes through LanguageAndCodePage(Pointer), so the fields are read from the given
			 * memory when the object is built.
			 */
			public ByReference(Pointer memory) {
				super(memory);
			}
		}

		// Declaration order must stay language then codePage, matching FieldOrder and the two-WORD
		// layout of a translation entry.
		public WinDef.WORD language;
		public WinDef.WORD codePage;

		public LanguageAndCodePage() {
			super();
		}

		// Reads both fields at once, so the memory must already hold at least getSize() bytes of
		// data.
		public LanguageAndCodePage(Pointer memory) {
			super(memory);
			read();
		}

		//Size in bytes of the two WORD fields
		public static int getSize() {
			// Two 16-bit WORD fields, 2 + 2 = 4 bytes. The translation loop steps by this value,
			// so it must stay in step with the fields.
			return 4;
		}
	}
}
