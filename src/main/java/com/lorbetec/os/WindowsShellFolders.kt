package com.lorbetec.os

import com.renrilin.os.ShellFolder

class WindowsShellFolders {

  val programData: String
    get() {
      // The non-null assertion throws NullPointerException when the shell folder resolves no path.
      return ShellFolder.PROGRAMDATA.absolutePath!!
    }

  /**
   * Returns the local application data location. This is generally:
   * ${FOLDERID_LocalAppData} => C:\Users\<User>\AppData\Local
   */
  val localAppData: String
    get() {
      return ShellFolder.LOCAL_APPDATA.absolutePath!!
    }

  companion object
}
