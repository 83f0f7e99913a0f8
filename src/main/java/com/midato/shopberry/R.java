package com.midato.shopberry;

public final class R {
}
