package com.welvilia.beam.scannerservice;

public final class R {
  private R() {}
}
