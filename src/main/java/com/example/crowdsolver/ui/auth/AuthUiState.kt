package com.example.crowdsolver.ui.auth

/**
 * UI state for the authentication screen
 */
data class AuthUiState(
    val email: String = "",
    val password: String = "",
    val name: String = "",
    val isSignUpMode: Boolean = false,
    val isLoading: Boolean = false,
    val emailError: String? = null,
    val passwordError: String? = null,
    val nameError: String? = null,
    val errorMessage: String? = null
)
