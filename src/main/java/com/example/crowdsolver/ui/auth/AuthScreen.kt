/*
 * Renders the sign-in / sign-up form from AuthViewModel's uiState and sends every interaction back
 * to it. Each field edit goes to an update method, which also clears that field's error. The mode
 * flag decides whether the name field shows and which headline and button labels appear.
 * Submitting calls viewModel.submit with a callback that runs onAuthSuccess. While a request is in
 * flight, both the submit button and the mode toggle are disabled, and the submit button shows a
 * spinner instead of its label.
 */
package com.example.crowdsolver.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crowdsolver.R
import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * Sign in with email and password, or sign up with name, email and password. onAuthSuccess runs
 * once the repository has a signed-in user.
 */
@Composable
fun AuthScreen(
    onAuthSuccess: () -> Unit,
    viewModel: AuthViewModel = viewModel()
) {
    // Each copy the view model assigns to its state flow triggers a recomposition with the new
    // values.
    val uiState by viewModel.uiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Image(
            painter = painterResource(R.drawable.lgo),
            contentDescription = "CrowdSolver logo",
            modifier = Modifier.size(72.dp)
        )
        Text(
            text = if (uiState.isSignUpMode) "Create your account" else "Welcome back",
            style = MaterialTheme.typography.headlineSmall,
            fontFamily = interFontFamily,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))

        // The name field exists only in sign-up mode, matching the view model, which validates the
        // name only in that mode.
        if (uiState.isSignUpMode) {
            AuthTextField(
                value = uiState.name,
                onValueChange = viewModel::updateName,
                label = "Name",
                error = uiState.nameError
            )
        }
        AuthTextField(
            value = uiState.email,
            onValueChange = viewModel::updateEmail,
            label = "Email",
            error = uiState.emailError,
            keyboardType = KeyboardType.Email
        )
        // Masked with PasswordVisualTransformation and given a password keyboard; the view model
        // enforces the 6-character minimum only when signing up.
        AuthTextField(
            value = uiState.password,
            onValueChange = viewModel::updatePassword,
            label = "Password",
            error = uiState.passwordError,
            keyboardType = KeyboardType.Password,
            isPassword = true
        )

        // Holds the failed request's message, or "Authentication failed" when the exception has
        // none. Editing a field or toggling the mode clears it.
        uiState.errorMessage?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // submit passes the new user id to its callback, but it is ignored here. Disabling the
        // button while loading stops a second tap from launching a second request.
        Button(
            onClick = { viewModel.submit { onAuthSuccess() } },
            enabled = !uiState.isLoading,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            // The 20 dp spinner sits inside the fixed 52 dp button, so the layout does not shift
            // while loading.
            if (uiState.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    text = if (uiState.isSignUpMode) "Create account" else "Sign in",
                    fontFamily = interFontFamily,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (uiState.isSignUpMode) "Already have an account?" else "Don't have an account?",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Toggling keeps the typed email and password but clears every error.
            TextButton(onClick = viewModel::toggleSignUpMode, enabled = !uiState.isLoading) {
                Text(if (uiState.isSignUpMode) "Sign in" else "Sign up")
            }
        }
    }
}

/**
 * A non-null error both marks the field as invalid and shows the message under it. A null error
 * passes a null supportingText, so no space is reserved below the field.
 */
@Composable
private fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: String?,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
