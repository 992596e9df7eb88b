/*
 * The jobs a configured model can be assigned: the main agent model, the vision model that reads
 * images for a main model without vision, and the light model for small side tasks.
 */
package com.pelberio.mika.core.model

enum class ModelRole { Main, Vision, Light }
