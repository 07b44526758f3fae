package org.syvivia.radartrap;

parcelable LocationResult;
