/* Stand-in for Endeca's com.endeca.infront.assembler.AssemblerException: content that cannot be assembled. */
package com.endeca.infront.assembler;

public class AssemblerException extends Exception {
  public AssemblerException(String pMessage) { super(pMessage); }
  public AssemblerException(Throwable pCause) { super(pCause); }
}
