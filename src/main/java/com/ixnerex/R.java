package com.ixnerex;

public final class R {
  private R() {}
}
