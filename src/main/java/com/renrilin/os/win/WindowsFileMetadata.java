/*
 * Reads one string from a Windows file's version resource. It sizes and loads the whole resource,
 * lists its language and code-page translations, and queries the StringFileInfo entry of the first
 * translation whose language matches the locale. A missing file, a file without a version resource
 * or a resource without translations raises IOException. When no language or key matches, the
 * result is an empty string. The two-argument form fixes the locale to LCID 1033.
 */
package com.renrilin.os.win;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class WindowsFileMetadata implements IWindowsFileMetadata {

	public static WindowsFileMetadata INSTANCE = new WindowsFileMetadata();
	private static final int NO_MUI_FILES_FLAGS = 0;
	private static final WinDef.LCID ENGLISH_US = new WinDef.LCID(1033);

	@Override
	public String getFileMetadataInformation(String filePath, FileInformationKey key) throws IOException {
		return getFileMetadataInformation(filePath, key, ENGLISH_US);
	}

	@Override
	public String getFileMetadataInformation(String filePath, FileInformationKey key, WinDef.LCID localeId) throws IOException {

		//Check if the filepath exists
		if (!Files.exists(Path.of(filePath))) {
			throw new IOException("given path does not exist");
		}

		//Get the size of the buffer needed to deposit the data
		IntByReference fileVersionInfoZeroSize =  new IntByReference();
		fileVersionInfoZeroSize.setValue(0);
		// A zero size means the file has no version resource. The handle is an out-parameter, and
		// the read below passes 0 instead of reading it back.
		int versionInfoStructureSizeRequired = Win32VersionEx.INSTANCE.GetFileVersionInfoSizeEx(NO_MUI_FILES_FLAGS, filePath, fileVersionInfoZeroSize);
		if (versionInfoStructureSizeRequired == 0) {
			throw new IOException("Version information not available");
		}

		// Read the version information
		byte[] bufferArray = new byte[versionInfoStructureSizeRequired];
		Pointer versionInfoBufferPointer = new Memory(bufferArray.length);
		PointerByReference translationsPointer = new PointerByReference();
		IntByReference translationsSize = new IntByReference();
		Win32VersionEx.INSTANCE.GetFileVersionInfoEx(NO_MUI_FILES_FLAGS, filePath, 0, versionInfoStructureSizeRequired, versionInfoBufferPointer);

		// VarFileInfo translations or Language and CodePage
		boolean result = Win32VersionEx.INSTANCE.VerQueryValue(versionInfoBufferPointer, "\\VarFileInfo\\Translation", translationsPointer, translationsSize);

		if (!result) {
			throw new IOException("Translations not available");
		}

		//read the value of translation block
		byte[] translationBlockBuffer = translationsPointer.getValue().getByteArray(0, translationsSize.getValue());

		// Each translation entry is four bytes, a language WORD followed by a code-page WORD. The
		// bytes are copied into native memory so the structure constructor can read them.
		for (int i = 0; i < translationBlockBuffer.length; i = i + LanguageAndCodePage.getSize()) {
			Memory mem = new Memory(LanguageAndCodePage.getSize());
			for (int j = 0; j < LanguageAndCodePage.getSize(); j++) {
				mem.setByte(j, translationBlockBuffer[i + j]);
			}
			LanguageAndCodePage currentLang = new LanguageAndCodePage(mem);

			//look at the given locale
			if (currentLang.language.intValue() == localeId.intValue()) {
				// Only the language is matched, and the code page is taken from the entry. For
				// example, language 1033 (0x0409), code page 1200 (0x04b0) and FileVersion give
				// \StringFileInfo\040904b0\FileVersion.
				String subBlockName = String.format("\\StringFileInfo\\%1$04x%2$04x\\%3$s",
					currentLang.language.intValue(), currentLang.codePage.intValue(),
					key.toString());

				PointerByReference valueBufferPointer = new PointerByReference();
				IntByReference valueBufferSize = new IntByReference();
				valueBufferSize.setValue(0);
				result = Win32VersionEx.INSTANCE.VerQueryValue(versionInfoBufferPointer, subBlockName, valueBufferPointer, valueBufferSize);
				// If the key is absent under this translation, the loop moves on to later entries
				// with the same language.
				if (result) {
					return valueBufferPointer.getValue().getWideString(0);
				}
			}
		}

		//if we have reached here return ""
		return "";
	}
}
