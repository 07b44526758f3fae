package org.syvivia.radartrap;

parcelable Radar;
