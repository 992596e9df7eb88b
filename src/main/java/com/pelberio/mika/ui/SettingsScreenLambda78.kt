package com.pelberio.mika.ui
