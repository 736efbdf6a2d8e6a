/*
 * Holds a user's license data as a serializable Lombok bean, with allowedNumber 1 and type FULL by
 * default, and derives a trial flag and a display name.
 */
package eu.mimerix.easytranscript3.networking.license.model;

import java.io.Serializable;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

@Data
@Slf4j
public class UserLicense implements Serializable {

  private String username;
  private String firstname;
  private String lastname;
  private String company;
  private int allowedNumber = 1;
  private Date expiryDate;
  private boolean sttEnabled;
  private Date receivedDate;
  private long maxOfflineDuration;
  private Date modifiedOn;
  /**
   * License type, e.g. FULL or TRIAL.
   */
  private String licenseType = "FULL";

  public boolean isTrial() {
    return "TRIAL".equals(licenseType);
  }

  /**
   * Company wins when it has text; otherwise the trimmed non-blank first and last names are joined
   * by a space, e.g. " Ann " and null give "Ann", and no names give an empty string.
   */
  public String getDisplayName() {
    if (StringUtils.hasText(company)) {
      return company;
    }

    return Stream.of(firstname, lastname)
        .filter(StringUtils::hasText)
        .map(String::trim)
        .collect(Collectors.joining(" "));
  }

}
