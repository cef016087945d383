package com.renrilin.service.clientcustomization.rest;

import com.ixlatra.service.ui.http.rest.ARestResponse;
import com.renrilin.service.clientcustomization.CustomizationTemplate;

import org.apache.commons.lang3.StringUtils;

/**
 * REST payload with the login field labels and two images held as Base64 strings. Any field may be
 * null.
 */
public class BasicCustomizationResponse extends ARestResponse
{

    private String usernameLabel;
    private String passwordLabel;
    private String base64HeaderImage;
    private String base64AboutScreenImage;

    public BasicCustomizationResponse()
    {
        super();
    }

    public BasicCustomizationResponse(String usernameLabel, String passwordLabel, String base64HeaderImage,
            String base64AboutScreenImage)
    {
        super();
        setUsernameLabel(usernameLabel);
        setPasswordLabel(passwordLabel);
        setBase64HeaderImage(base64HeaderImage);
        setBase64AboutScreenImage(base64AboutScreenImage);
    }

    /**
     * dto must not be null. Values are copied as they are, nulls included.
     */
    public BasicCustomizationResponse(CustomizationTemplate dto)
    {
        super();
        setUsernameLabel(dto.getUsernameLabel());
        setPasswordLabel(dto.getPasswordLabel());
        setBase64HeaderImage(dto.getBase64HeaderImage());
        setBase64AboutScreenImage(dto.getBase64AboutScreenImage());
    }

    public String getUsernameLabel()
    {
        return usernameLabel;
    }

    public String getPasswordLabel()
    {
        return passwordLabel;
    }

    public String getBase64HeaderImage()
    {
        return base64HeaderImage;
    }

    public String getBase64AboutScreenImage()
    {
        return base64AboutScreenImage;
    }

    public void setUsernameLabel(String usernameLabel)
    {
        this.usernameLabel = usernameLabel;
    }

    public void setPasswordLabel(String passwordLabel)
    {
        this.passwordLabel = passwordLabel;
    }

    public void setBase64HeaderImage(String base64HeaderImage)
    {
        this.base64HeaderImage = base64HeaderImage;
    }

    public void setBase64AboutScreenImage(String base64AboutScreenImage)
    {
        this.base64AboutScreenImage = base64AboutScreenImage;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // The superclass hash is folded in first, matching equals, which also requires
        // super.equals. Null fields contribute 0.
        int result = super.hashCode();
        result = prime * result + ((base64AboutScreenImage == null) ? 0 : base64AboutScreenImage.hashCode());
        result = prime * result + ((base64HeaderImage == null) ? 0 : base64HeaderImage.hashCode());
        result = prime * result + ((passwordLabel == null) ? 0 : passwordLabel.hashCode());
        result = prime * result + ((usernameLabel == null) ? 0 : usernameLabel.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        // If super.equals ever returned true for a null obj, the getClass call below would throw.
        if (!super.equals(obj)) {
            return false;
        }
        // Exact class match, so this never equals an ExtendedCustomizationResponse with the same
        // fields. This keeps equals symmetric across the two classes.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BasicCustomizationResponse other = (BasicCustomizationResponse) obj;
        if (base64AboutScreenImage == null) {
            if (other.base64AboutScreenImage != null) {
                return false;
            }
        } else if (!base64AboutScreenImage.equals(other.base64AboutScreenImage)) {
            return false;
        }
        if (base64HeaderImage == null) {
            if (other.base64HeaderImage != null) {
                return false;
            }
        } else if (!base64HeaderImage.equals(other.base64HeaderImage)) {
            return false;
        }
        if (passwordLabel == null) {
            if (other.passwordLabel != null) {
                return false;
            }
        } else if (!passwordLabel.equals(other.passwordLabel)) {
            return false;
        }
        if (usernameLabel == null) {
            if (other.usernameLabel != null) {
                return false;
            }
        } else if (!usernameLabel.equals(other.usernameLabel)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("BasicCustomizationResponse{");
        sb.append("usernameLabel='").append(usernameLabel).append('\'');
        sb.append(", passwordLabel='").append(passwordLabel).append('\'');
        // Images are logged only as a present/blank flag, which keeps large Base64 strings out of
        // logs. Labels print as they are, or "null" when unset.
        sb.append(", base64HeaderImageExists='").append(StringUtils.isNotBlank(base64HeaderImage)).append('\'');
        sb.append(", base64AboutScreenImageExists='").append(StringUtils.isNotBlank(base64AboutScreenImage)).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
