package com.example.crowdsolver.ui.home

/**
 * One emoji of ParticleExplosion: angle in degrees, speed as a distance multiplier.
 */
data class Particle(
    val emoji: String,
    val angle: Float,
    val speed: Float
)
