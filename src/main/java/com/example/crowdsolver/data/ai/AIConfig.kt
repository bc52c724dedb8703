package com.example.crowdsolver.data.ai

/**
 * AI Configuration for Crowd Solver
 */
object AIConfig {
    /**
     * System property that holds the key (-Dcrowdsolver.openai.apiKey=...)
     */
    const val API_KEY_PROPERTY = "crowdsolver.openai.apiKey"

    /**
     * Your OpenAI API Key: the system property, else the placeholder (not configured)
     */
    val OPENAI_API_KEY: String
        get() = System.getProperty(API_KEY_PROPERTY) ?: "YOUR_OPENAI_API_KEY_HERE"  // Replace with your actual API key
    
    /**
     * Settings for controlling AI response behavior
     */
    object Settings {
        // Minimum delay before AI responds (seconds)
        const val MIN_RESPONSE_DELAY_SECONDS = 30
        
        // Maximum delay before AI responds (seconds)
        const val MAX_RESPONSE_DELAY_SECONDS = 120
        
        // Maximum number of AI responses per problem
        const val MAX_AI_RESPONSES_PER_PROBLEM = 1
        
        // Auto-respond after this many minutes without real user responses
        const val AUTO_RESPOND_AFTER_MINUTES = 15
    }
    
    /**
     * Check if API configuration is ready for use
     */
    fun isConfigured(): Boolean {
        // Both checks are needed: a blank key and the unchanged placeholder text each count as not
        // configured, so this literal must stay identical to the default value above.
        return OPENAI_API_KEY.isNotBlank() && 
               OPENAI_API_KEY != "YOUR_OPENAI_API_KEY_HERE"
    }
}
