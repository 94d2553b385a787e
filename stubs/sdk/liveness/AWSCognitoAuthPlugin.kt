/*
 * Stand-in for Amplify's Cognito auth plugin (not served here): a marker that LivenessScreen adds.
 */
package com.amplifyframework.auth.cognito

class AWSCognitoAuthPlugin
