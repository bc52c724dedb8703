package com.example.crowdsolver.ui.auth

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.crowdsolver.data.auth.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the sign-in / sign-up form and runs it through AuthRepository. Field errors are set on
 * submit and cleared as the field is edited; a failed request shows its message in errorMessage.
 */
class AuthViewModel(
    private val authRepository: AuthRepository = AuthRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    fun updateEmail(email: String) {
        _uiState.value = _uiState.value.copy(email = email, emailError = null, errorMessage = null)
    }

    fun updatePassword(password: String) {
        _uiState.value = _uiState.value.copy(password = password, passwordError = null, errorMessage = null)
    }

    fun updateName(name: String) {
        _uiState.value = _uiState.value.copy(name = name, nameError = null, errorMessage = null)
    }

    /** Switches between sign in and sign up; the typed email and password stay. */
    fun toggleSignUpMode() {
        _uiState.value = _uiState.value.copy(
            isSignUpMode = !_uiState.value.isSignUpMode,
            nameError = null,
            emailError = null,
            passwordError = null,
            errorMessage = null
        )
    }

    /**
     * Signs in, or signs up in sign-up mode, and calls onSuccess with the user id.
     */
    fun submit(onSuccess: (String) -> Unit) {
        val state = _uiState.value
        val email = state.email.trim()
        val nameError = if (state.isSignUpMode && state.name.isBlank()) "Please enter your name" else null
        val emailError = when {
            email.isBlank() -> "Please enter your email"
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> "Please enter a valid email"
            else -> null
        }
        val passwordError = when {
            state.password.isBlank() -> "Please enter your password"
            state.isSignUpMode && state.password.length < 6 -> "Password must be at least 6 characters"
            else -> null
        }
        if (nameError != null || emailError != null || passwordError != null) {
            _uiState.value = state.copy(nameError = nameError, emailError = emailError, passwordError = passwordError)
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            val result = if (state.isSignUpMode) {
                authRepository.signUp(state.name.trim(), email, state.password)
            } else {
                authRepository.signIn(email, state.password)
            }
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = result.exceptionOrNull()?.let { it.message ?: "Authentication failed" }
            )
            result.onSuccess(onSuccess)
        }
    }
}
