/*
 * Holds one client customization template: login field labels, a home message with its dismissible
 * flag, two images carried as base64 strings, and a version number with licensed and pre-login
 * flags. The constructors are protected, so instances come from subclasses or same-package code,
 * and setters let every field be changed afterwards. Value equality covers all nine fields, and
 * hashCode folds the same fields in the same order so that equal templates hash alike. toString
 * reports only whether each image string is non-blank, which keeps large image payloads out of log
 * lines.
 */
package com.renrilin.service.clientcustomization;

import org.apache.commons.lang3.StringUtils;

public class CustomizationTemplate {
    private long version;
    private boolean isLicensed;
    private boolean isPreLogin;

    private String usernameLabel;
    private String passwordLabel;

    private String homeMessage;
    /**
     * Boxed, so it has three states: null is distinct from false in equals and hashCode, while
     * HomeMessageGetApiCmd treats null like false.
     */
    private Boolean isHomeMessageDismissible;
    /**
     * Image data kept as a base64 string; toString prints only whether it is non-blank, never the
     * data itself.
     */
    private String base64HeaderImage;
    private String base64AboutScreenImage;

    /**
     * Leaves every field at its default: 0 for version, false for the primitive flags and null for
     * the strings and the boxed flag.
     */
    protected CustomizationTemplate() {}

    /**
     * The argument order differs from the field order: both images come before the home message,
     * and version and the two primitive flags come last, so positional callers must follow this
     * list.
     */
    protected CustomizationTemplate(String usernameLabel,
                                    String passwordLabel,
                                    String base64HeaderImage,
                                    String base64AboutScreenImage,
                                    String homeMessage,
                                    Boolean isHomeMessageDismissible,
                                    final long version,
                                    final boolean isLicensed,
                                    final boolean isPreLogin) {
        this.usernameLabel = usernameLabel;
        this.passwordLabel = passwordLabel;
        this.base64HeaderImage = base64HeaderImage;
        this.base64AboutScreenImage = base64AboutScreenImage;
        this.homeMessage = homeMessage;
        this.isHomeMessageDismissible = isHomeMessageDismissible;
        this.version = version;
        this.isLicensed = isLicensed;
        this.isPreLogin = isPreLogin;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public boolean isLicensed() {
        return isLicensed;
    }

    public void setLicensed(boolean licensed) {
        isLicensed = licensed;
    }

    public boolean isPreLogin() {
        return isPreLogin;
    }

    public void setPreLogin(boolean preLogin) {
        isPreLogin = preLogin;
    }

    public String getUsernameLabel() {
        return usernameLabel;
    }

    public void setUsernameLabel(String usernameLabel) {
        this.usernameLabel = usernameLabel;
    }

    public String getPasswordLabel() {
        return passwordLabel;
    }

    public void setPasswordLabel(String passwordLabel) {
        this.passwordLabel = passwordLabel;
    }

    public String getHomeMessage() {
        return homeMessage;
    }

    public void setHomeMessage(String homeMessage) {
        this.homeMessage = homeMessage;
    }

    public Boolean isHomeMessageDismissible() {
        return isHomeMessageDismissible;
    }

    public void setHomeMessageDismissible(Boolean homeMessageDismissible) {
        isHomeMessageDismissible = homeMessageDismissible;
    }

    public String getBase64HeaderImage() {
        return base64HeaderImage;
    }

    public void setBase64HeaderImage(String base64HeaderImage) {
        this.base64HeaderImage = base64HeaderImage;
    }

    public String getBase64AboutScreenImage() {
        return base64AboutScreenImage;
    }

    public void setBase64AboutScreenImage(String base64AboutScreenImage) {
        this.base64AboutScreenImage = base64AboutScreenImage;
    }

    /**
     * Compares the primitives first, then each nullable field, where two nulls count as equal and
     * a null never equals a non-null value. Because getClass() is compared, an instance of a
     * subclass never equals a plain CustomizationTemplate even when every field matches.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CustomizationTemplate that = (CustomizationTemplate) o;

        if (version != that.version) {
            return false;
        }
        if (isLicensed != that.isLicensed) {
            return false;
        }
        if (isPreLogin != that.isPreLogin) {
            return false;
        }
        if (usernameLabel != null ? !usernameLabel.equals(that.usernameLabel) : that.usernameLabel != null) {
            return false;
        }
        if (passwordLabel != null ? !passwordLabel.equals(that.passwordLabel) : that.passwordLabel != null) {
            return false;
        }
        if (homeMessage != null ? !homeMessage.equals(that.homeMessage) : that.homeMessage != null) {
            return false;
        }
        if (isHomeMessageDismissible != null ? !isHomeMessageDismissible.equals(that.isHomeMessageDismissible) : that.isHomeMessageDismissible != null) {
            return false;
        }
        if (base64HeaderImage != null ? !base64HeaderImage.equals(that.base64HeaderImage) : that.base64HeaderImage != null) {
            return false;
        }
        return base64AboutScreenImage != null ? base64AboutScreenImage.equals(that.base64AboutScreenImage) : that.base64AboutScreenImage == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit version into 32 bits by XORing its high half onto its low half; for
        // example, version 2^32 + 1 gives 2^32, which casts to 0. Each later field is mixed in as
        // 31 * result + fieldHash, using 1 or 0 for booleans and 0 for nulls.
        int result = (int) (version ^ (version >>> 32));
        result = 31 * result + (isLicensed ? 1 : 0);
        result = 31 * result + (isPreLogin ? 1 : 0);
        result = 31 * result + (usernameLabel != null ? usernameLabel.hashCode() : 0);
        result = 31 * result + (passwordLabel != null ? passwordLabel.hashCode() : 0);
        result = 31 * result + (homeMessage != null ? homeMessage.hashCode() : 0);
        result = 31 * result + (isHomeMessageDismissible != null ? isHomeMessageDismissible.hashCode() : 0);
        result = 31 * result + (base64HeaderImage != null ? base64HeaderImage.hashCode() : 0);
        result = 31 * result + (base64AboutScreenImage != null ? base64AboutScreenImage.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CustomizationTemplate{");
        sb.append("version=").append(version);
        sb.append(", isLicensed=").append(isLicensed);
        sb.append(", isPreLogin=").append(isPreLogin);
        sb.append(", usernameLabel='").append(usernameLabel).append('\'');
        sb.append(", passwordLabel='").append(passwordLabel).append('\'');
        sb.append(", homeMessage='").append(homeMessage).append('\'');
        sb.append(", isHomeMessageDismissible=").append(isHomeMessageDismissible);
        // Prints true only when the string has a non-whitespace character; null, empty and
        // whitespace-only images all print false.
        sb.append(", base64HeaderImageExists='").append(StringUtils.isNotBlank(base64HeaderImage)).append('\'');
        sb.append(", base64AboutScreenImageExists='").append(StringUtils.isNotBlank(base64AboutScreenImage)).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
