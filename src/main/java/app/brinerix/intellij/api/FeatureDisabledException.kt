package app.brinerix.intellij.api

/** 403 feature_disabled. */
class FeatureDisabledException : ApiException(403, "feature_disabled", "feature_disabled")
